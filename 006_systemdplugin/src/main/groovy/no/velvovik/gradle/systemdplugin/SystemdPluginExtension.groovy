/*
 * Holds the plugin settings that build scripts set and tasks read. The SSH and hostmap accessors
 * let a Gradle project property, or else an environment variable, override the script value. init
 * must bind the project first, since every override lookup reads it.
 */
package no.velvovik.gradle.systemdplugin

import groovy.json.JsonSlurper
import org.gradle.api.Project

class SystemdPluginExtension {

    private Project project

    /**
     * Host e.a. domenenavn eller IP-adresse man skal få tilgang til.
     * Dersom vi har en hostmap definert brukes host som nøkkel for å slå opp hvilken host det skal opereres mot.
     */
    def host

    /**
     * Settes dette properties'et blir host annen-host brukt i operasjoner mot host min-host.
     * I tasks vil host variabelen ha verdien til host, men i tasken skal operasjoner gjøres mot min-host som en følge av dette property'et
     */
    Map<String, String> hostmap  = [:]

    /**
     * Brukernavn for tilgang til host
     */
    def ssh_username

    /**
     * Peker til identityfile brukt med ssh/scp/etc
     */
    def ssh_identityfile

    /**
     * true dersom ssh/scp/etc skal gjøre strict_host_key_checking
     */
    boolean strict_host_key_checking = false

    /**
     * De(n) unit fil(er) som installeres.
     */
    def unit_files

    /**
     * Unit/units som skal startes/restartes/stoppes etc
     */
    def service_names

    /**
     * Potensiell filter som brukes for å filtrere ut hvilke unit filer som skal installeres.
     */
    def unit_files_filter

    /**
     * true dersom en task bare skal simulere og logge sine operasjoner.
     */
    def dryrun = false

    /**
     * Returns this so creation and binding can be chained.
     */
    SystemdPluginExtension init(Project project) {
        this.project = project
        return this
    }

    /**
     * Oppgis -P systemdHostmap='{...}' eller $SYSTEMD_HOSTMAP tas dette med forrang
     */
    def hostmap() {
        // An unset or empty override falls through to the hostmap field below.
        String hostmapOverstyring = extensionVerdiFraProjectPropertyEllerEnv('systemdHostmap', 'SYSTEMD_HOSTMAP')
        if (hostmapOverstyring) {
            def parsetJson = new JsonSlurper().parseText(hostmapOverstyring)
            // '{"a":"b"}' passes; a JSON array fails this assert, and malformed text throws from
            // parseText first.
            assert parsetJson instanceof Map, "-P systemdHostmap / \$SYSTEMD_HOSTMAP må være satt til en gyldig json map, eks '{\"hostid\":\"domenenavn\"}', angitt verdi: ${hostmapOverstyring}"
            return parsetJson
        }
        return hostmap
    }

    def ssh_username() {
        // A null or empty override makes ?: fall back to the script's field.
        return extensionVerdiFraProjectPropertyEllerEnv('systemdSshUsername', 'SYSTEMD_SSH_USERNAME') ?: ssh_username
    }

    def ssh_identityfile() {
        return extensionVerdiFraProjectPropertyEllerEnv('systemdSshIdentityfile', 'SYSTEMD_SSH_IDENTITYFILE') ?: ssh_identityfile
    }

    private def extensionVerdiFraProjectPropertyEllerEnv(
            String propertynavn,
            String envNavn) {
        // A missing or empty project property defers to the environment variable, and the result
        // is null when neither is set.
        project.hasProperty(propertynavn) && project.property(propertynavn) ? project.property(propertynavn) : System.env[envNavn]
    }

    /**
     * Calls the override-aware accessors, so the output shows the values tasks actually use rather
     * than the raw fields.
     */
    @Override
    String toString() {
        """
host: ${this.host}
hostmap: ${this.hostmap()}
ssh_username: ${this.ssh_username()}
ssh_identityfile: ${this.ssh_identityfile()}
strict_host_key_checking: ${this.strict_host_key_checking}
unit_files: ${this.unit_files}
service_names: ${this.service_names}
unit_files_filter: ${this.unit_files_filter}
dryrun: ${this.dryrun}
"""
    }
}
