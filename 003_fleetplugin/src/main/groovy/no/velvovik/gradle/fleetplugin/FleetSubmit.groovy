/*
 * Gradle task whose only action passes submit to the inherited fleetctl helper.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.tasks.TaskAction

class FleetSubmit extends BasisFleetTask {

    @TaskAction
    def kjør() {
        fleetctl("submit")
    }
}
