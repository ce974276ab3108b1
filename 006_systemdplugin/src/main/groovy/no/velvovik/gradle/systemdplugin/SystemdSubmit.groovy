/*
 * A task whose only work is the inherited scp() call.
 */
package no.velvovik.gradle.systemdplugin

class SystemdSubmit extends BasisSystemdTask {

    @Override
    def kjør() {
        scp()
    }

}
