/*
 * Holds one unit file together with its service names and hosts, printed on three lines.
 */
package no.velvovik.gradle.systemdplugin

import java.nio.file.Path

class SystemdUnitInfo {
    Path unitFil
    List<String> serviceNames
    List<String> hosts

    @Override
    String toString() {
        return "unitFil: $unitFil\nserviceNames: $serviceNames\nhosts: $hosts"
    }
}
