/*
 * Registers a "systemd" extension and a set of Gradle tasks that copy unit files into the build
 * directory with token substitution, then submit, start, stop, disable and inspect the units. Task
 * settings are mostly closures that read the extension when the task runs, so values set in the
 * build script after the plugin is applied are still seen. Unit file names are mapped to paths
 * under the build directory, so the remote tasks act on the filtered copies. The aggregate tasks
 * combine these steps, and the mustRunAfter links on the individual tasks fix their order.
 */
package no.velvovik.gradle.systemdplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class SystemdPlugin implements Plugin<Project> {

    /**
     * Every task registered below uses this group, so they are listed together in the task
     * overview.
     */
    public final static String DEFAULT_TASK_GROUP = "Systemd"

    public void apply(Project project) {
        // Plugin extension
        SystemdPluginExtension extension = project.extensions.create("systemd", SystemdPluginExtension)
        // Manuell initialisering av extension
        extension.init(project)

        // Oppgave SystemdKonfigInfo
        project.task('systemdInfo', type: SystemdKonfigInfo) {
            description "Viser info om systemd-konfigurasjon"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            // The info task reads the filtered copies, so the copy must run first.
            dependsOn = ["kopierServiceDefinisjoner"]
            // The closure is evaluated late; for example, unit_files ['app@.service'] with
            // buildDir "build" gives "build/app@.service", which is where the copy task places
            // that file.
            unit_files = {project.systemd.unit_files.collect {"${project.buildDir}/${it}"}}
            service_names = { project.systemd.service_names }
            ignorerFeil = true
        }

        // Oppgave SystemdUnitsStatus - en wraper rundt systemctl show for å vise status
        project.task('systemdUnitsStatus', type: SystemdUnitsStatus) {
            description "kaller systemctl show og viser unit status"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            dependsOn = ["kopierServiceDefinisjoner"]
            unit_files = {project.systemd.unit_files.collect {"${project.buildDir}/${it}"}}
            service_names = { project.systemd.service_names }
            ignorerFeil = true
            // Closure som kan bestemme hva man skal gjore med status annet enn aa print den ut (default)
            doWithUnitsStatus = {status -> null}
        }

        // Oppgave kopierServiceDefinisjoner - kopierer unit-filene til build og erstatter tokens fra unit_files_filter
        project.task('kopierServiceDefinisjoner') {
            description "Kopierer service definisjoner til build og filtrerer disse for innsetting av docker img versjonsnr"
            group = SystemdPlugin.DEFAULT_TASK_GROUP

        }.doLast {
            println( "kopierServiceDefinisjoner med filter ${project.systemd.unit_files_filter}" )
            // overwrite: true replaces existing build copies even when they are newer, so a
            // changed unit_files_filter always takes effect.
            ant.copy(
                    todir: "${project.buildDir}/",
                    encoding: "utf8",
                    outputencoding: "utf8",
                    overwrite: true) {
                // Paths are kept relative to the project directory. If unit_files is empty, no
                // include is added, and an Ant fileset without includes matches every file under
                // the project directory.
                fileset(dir: "${project.projectDir}/") {
                    project.systemd.unit_files.each { file ->
                        include name: file
                    }
                }
                filterchain {
                    // This uses Ant's default '@' delimiters: the entry VERSION → 1.2 turns
                    // @VERSION@ in a unit file into 1.2.
                    replacetokens {
                        project.systemd.unit_files_filter.each { k, v ->
                            token(key: k, value: v)
                        }
                    }
                }
            }
        }

        // Oppgave systemdSubmitUnitFiles
        project.task('systemdSubmitUnitFiles', type: SystemdSubmit) {
            description "Laster opp servicefil til host."
            group = SystemdPlugin.DEFAULT_TASK_GROUP

            /**
             * Oppgaven trenger filene som skal overføres til host
             */
            unit_files = { project.systemd.unit_files.collect {"${project.buildDir}/${it}"} }

            /**
             * Oppgaven trenger navnene på servicene
             */
            service_names = { project.systemd.service_names }

            // mustRunAfter only orders tasks that are already scheduled and never pulls them in.
            // Together with the links below it forms the chain stop → disable → destroy → submit →
            // start.
            mustRunAfter('kopierServiceDefinisjoner', 'systemdDestroyUnitFiles')
        }

        // Oppgave systemdDestroyUnitFiles - deprekert, gjør ingen ting
        project.task('systemdDestroyUnitFiles') {
            description "systemdDestroyUnitFiles er deprekert og gjør ingen ting"
            group = SystemdPlugin.DEFAULT_TASK_GROUP

            mustRunAfter 'kopierServiceDefinisjoner', 'systemdDisableUnits'
        }

        // Oppgave systemd start alle instansene
        project.task('systemdStartUnits', type: SystemdStart) {
            description "kaller systemctl start"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            unit_files =  {project.systemd.unit_files.collect {"${project.buildDir}/${it}"}}
            service_names = { project.systemd.service_names }

            // Units must be uploaded before systemctl start is called on them.
            mustRunAfter 'systemdSubmitUnitFiles'
        }

        // Oppgave systemd stop alle instansene
        project.task('systemdStopUnits', type: SystemdStop) {

            description "kaller systemctl stop"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            unit_files =  {project.systemd.unit_files.collect {"${project.buildDir}/${it}"}}
            service_names = { project.systemd.service_names }

            ignorerFeil = true

        }

        // Oppgave systemd disable alle instansene
        project.task('systemdDisableUnits', type: SystemdDisable) {
            description "kaller systemctl enable"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            unit_files = { project.systemd.unit_files.collect {"${project.buildDir}/${it}"} }
            service_names = { project.systemd.service_names }

            ignorerFeil = true

            // Disabling is ordered after stopping the running instances.
            mustRunAfter 'systemdStopUnits'
        }

        // Upload service definitions and start service instances
        project.task('systemdSubmitAndStart') {
            description "laster opp unit-filer og starter de enkelte servicene"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            dependsOn = ["systemdSubmitUnitFiles", "systemdStartUnits"]
            // This orders only the aggregate task itself, because its dependencies are ordered by
            // the per-task mustRunAfter chain.
            mustRunAfter 'systemdStopAndDisable'
        }

        // Stop and disable service instances
        project.task('systemdStopAndDisable') {
            description "stopper og disabler alle servicene"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            dependsOn = ["systemdStopUnits", "systemdDisableUnits", "systemdDestroyUnitFiles"]
        }

        project.task('systemdRedeploy') {
            description "stopper alle servicene, oppdaterer unit-filene og starter servicene"
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            // The copy runs before submit because of submit's mustRunAfter, so the freshly
            // filtered files are the ones uploaded.
            dependsOn = ["kopierServiceDefinisjoner", "systemdStopAndDisable", "systemdSubmitAndStart"]
        }

        project.task('systemdRedeployUtenKopierServiceDefinisjoner') {
            description "stopper og fjerner alle instanser, oppdaterer service-definisjoner og starter instansene "
            group = SystemdPlugin.DEFAULT_TASK_GROUP
            // No copy is done here, so submit uploads whatever is already in the build directory.
            dependsOn = ["systemdStopAndDisable", "systemdSubmitAndStart"]
        }

    }
}
