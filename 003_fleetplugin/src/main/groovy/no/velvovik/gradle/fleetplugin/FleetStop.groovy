/*
 * Gradle task whose only action passes stop to the inherited fleetctl helper.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.tasks.TaskAction

class FleetStop extends BasisFleetTask {

    @TaskAction
    def kjør() {
        fleetctl("stop")
    }
}
