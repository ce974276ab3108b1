/*
 * Passes 'stop' to the inherited systemctl, then prints the resolved unit names.
 */
package no.velvovik.gradle.systemdplugin

class SystemdStop extends BasisSystemdTask {

    @Override
    def kjør() {
        systemctl('stop')
        println "Unitene ${resolve_service_names()} stoppet"
    }

}
