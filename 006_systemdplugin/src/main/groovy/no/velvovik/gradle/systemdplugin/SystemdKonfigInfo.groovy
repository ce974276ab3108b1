/*
 * Prints this project's systemd extension settings, then the inherited systemdUnitInfos value.
 */
package no.velvovik.gradle.systemdplugin

class SystemdKonfigInfo extends BasisSystemdTask {
    @Override
    def kjør() {
        println "systemd plugin konfig:\n ${project.systemd.toString()}"
        println "${systemdUnitInfos}"
    }
}
