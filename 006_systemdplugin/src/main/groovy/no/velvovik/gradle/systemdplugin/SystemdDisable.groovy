/*
 * Passes 'disable' to the inherited systemctl, then prints the resolved unit names.
 */
package no.velvovik.gradle.systemdplugin

class SystemdDisable extends BasisSystemdTask {
    @Override
    def kjør() {
        systemctl('disable')
        println "Unitene ${resolve_service_names()} disablet"
    }

}
