/*
 * Gradle task whose only action passes list-units to the inherited fleetctl helper.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.tasks.TaskAction

class FleetList extends BasisFleetTask {

    @TaskAction
    def kjør() {
        fleetctl("list-units")
    }
}
