/*
 * Starts units by passing expected states, active and running by default, to inherited
 * startUnitsOgVentTilStartet.
 */
package no.velvovik.gradle.systemdplugin

import org.gradle.api.tasks.Input

class SystemdStart extends BasisSystemdTask {
    @Input
    def forventet_activestate = "active"

    @Input
    def forventet_substate = "running"

    @Override
    def kjør() {
        startUnitsOgVentTilStartet(forventet_activestate, forventet_substate)
    }
}
