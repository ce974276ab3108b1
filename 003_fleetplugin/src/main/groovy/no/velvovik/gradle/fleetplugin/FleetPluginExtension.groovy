/*
 * Holds the settings a build script gives the fleet tasks; only strict_host_key_checking is typed,
 * defaulting to false, and path_to_vagrant_dir defaults to the current directory.
 */
package no.velvovik.gradle.fleetplugin

class FleetPluginExtension {
    def endpoint
    def tunnel
    def ssh_username
    boolean strict_host_key_checking = false
    def path_to_vagrant_dir = "."
    def unit_files
    def service_names
    def unit_files_filter

    /**
     * Puts each setting on its own line, starting and ending with a newline.
     */
    @Override
    public String toString() {
        return "\nendpoint: ${endpoint}" +
                "\ntunnel: ${tunnel}" +
                "\nssh_username: ${ssh_username}" +
                "\nstrict_host_key_checking: ${strict_host_key_checking}" +
                "\npath_to_vagrant_dir: ${path_to_vagrant_dir}" +
                "\nunit_files: ${unit_files}" +
                "\nservice_names: ${service_names}" +
                "\nunit_files_filter: ${unit_files_filter}\n"
    }
}
