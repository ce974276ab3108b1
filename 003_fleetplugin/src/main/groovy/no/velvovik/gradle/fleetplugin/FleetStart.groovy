/*
 * Gradle task that runs fleetctl start, then waits for the active, running state.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.tasks.TaskAction

class FleetStart extends BasisFleetTask {

    @TaskAction
    def kjør() {
        fleetctl("start")
        // Groovy's assert fails the task when the wait returns a false result.
        assert ventTilTilstand("active", "running") //ingen timeout - nedlasting av docker image kan ta lang tid
    }
}
