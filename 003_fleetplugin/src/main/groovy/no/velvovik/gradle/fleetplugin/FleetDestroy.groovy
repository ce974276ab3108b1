/*
 * Gradle task whose only action passes destroy to the inherited fleetctl helper.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.tasks.TaskAction

class FleetDestroy extends BasisFleetTask {

    @TaskAction
    def kjør() {
        fleetctl("destroy")
    }
}
