/*
 * Fetches unit states via serviceTilstand, prints one per line, then passes the list on.
 */
package no.velvovik.gradle.systemdplugin

import org.gradle.api.tasks.Internal

class SystemdUnitsStatus extends BasisSystemdTask {
    /**
     * Closure som kalles med statusinformasjonen som argument
     */
    @Internal
    def doWithUnitsStatus

    @Override
    def kjør() {
        def tilstander = serviceTilstand()
        println "Unit statuser: \n${tilstander.join('\n')}"
        doWithUnitsStatus(tilstander)
    }
}
