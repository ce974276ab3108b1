/*
 * Registers a Gradle plugin that creates a 'fleet' extension and adds a group of tasks that deploy
 * unit files to a cluster, some running Vagrant commands through bash. The extension's endpoint,
 * tunnel and SSH username are seeded from project properties or environment variables, and the
 * tasks read the extension when they run. Unit files are copied with token replacement into the
 * build directory, then submitted and started, while stop and destroy tasks tear down first.
 * Aggregate tasks such as fleetRedeploy chain these steps, and mustRunAfter rules, not dependsOn
 * lists, set their order.
 */
package no.velvovik.gradle.fleetplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class FleetPlugin implements Plugin<Project> {

    public static final String DEFAULT_TASK_GROUP = "Fleet"
    @Override
    void apply(Project project) {
        // The extension is created before any task, so task closures can read project.fleet;
        // fleetInfo uses this local reference directly.
        FleetPluginExtension extension = initExtension(project)

        project.task('registrerFleetSshKey') {
            description "Legger vagrants ssh-nøkkel til lokal ssh-agent slik at nøkkelen er tilgjengelig for fleetctl"
            group = DEFAULT_TASK_GROUP
        }.doLast {
            project.exec {
                workingDir project.fleet.path_to_vagrant_dir
                executable 'bash'
                // sed -n with the p flag prints only lines that contained IdentityFile, minus that
                // word, so xargs passes just the key path or paths to ssh-add.
                args '-c', 'vagrant ssh-config | sed -n "s/IdentityFile//gp" | xargs ssh-add;'
            }
        }

        project.task('konfigVagrantFleetTunnel') {
            description "Setter project.fleet.tunnel til 127.0.0.1:PORT der port hentes fra vagrant"
            group = DEFAULT_TASK_GROUP
        }.doLast {
            def out = new ByteArrayOutputStream()
            project.exec {
                workingDir project.fleet.path_to_vagrant_dir
                executable 'bash'
                // Keeps only Port lines with the word and surrounding spaces removed; for example
                // "  Port 2222" becomes "2222".
                args '-c', 'vagrant ssh-config | sed -n "s/[ ]*Port[ ]*//gp"'
                standardOutput out
            }
            project.fleet.tunnel="127.0.0.1:${out.toString().trim()}"
            println("fleet.tunnel satt til $project.fleet.tunnel")
        }

        project.task('fleetListUnits', type: FleetList) {
            description "lister alle units registrert i fleet"
            group = DEFAULT_TASK_GROUP
        }

        project.task('kopierServiceDefinisjoner') {
            description "Kopierer service definisjoner til build og filtrerer disse for innsetting av docker img versjonsnr"
            group = DEFAULT_TASK_GROUP
        }.doLast {
            println "kopierServiceDefinisjoner..."
            // Included files keep their paths relative to projectDir, which matches the buildDir
            // paths that the submit and destroy tasks build; overwrite replaces copies even if
            // they are newer.
            ant.copy(todir: "${project.buildDir}/", encoding: "utf8", outputencoding: "utf8", overwrite: true) {
                fileset(dir: "${project.projectDir}/") {
                    project.fleet.unit_files.each {file ->
                        include(name: file) // Legg til alle servicefilene
                    }
                }
                filterchain {
                    // replacetokens uses Ant's default @ delimiters, so a map entry VERSION:'1.2'
                    // turns "@VERSION@" into "1.2".
                    replacetokens {
                        project.fleet.unit_files_filter.each {k,v ->
                            token(key: k, value: v)
                        }
                    }
                }
            }
        }

        project.task('fleetSubmitUnitFiles', type: FleetSubmit) {
            description "Laster opp service fil til cluster. Merk at service filene må ha vært 'destroyet' før du kan lastes opp"
            group = DEFAULT_TASK_GROUP
            // The closure postpones reading unit_files, so values set in the build script after
            // the plugin is applied still count.
            units= {
                return project.fleet.unit_files.collect {"${project.buildDir}/${it}"}
            }
            // mustRunAfter only orders tasks that are both scheduled; it does not pull copying in,
            // which lets fleetRedeployUtenKopierServiceDefinisjoner skip it.
            mustRunAfter "kopierServiceDefinisjoner"
            // When teardown is scheduled too, as in fleetRedeploy, it finishes before anything is
            // submitted, and so before anything is started.
            mustRunAfter "fleetStopAndDestroy"
        }

        project.task('fleetDestroyUnitFiles', type: FleetDestroy) {
            description "kaller fleetctl destroy med unitfil som argument"
            group = DEFAULT_TASK_GROUP
            units= {
                return project.fleet.unit_files.collect {"${project.buildDir}/${it}"}
            }
            ignorerFeil = true
            mustRunAfter "kopierServiceDefinisjoner"
            // Destroying by unit name comes before destroying by file path when both run.
            mustRunAfter "fleetDestroyUnits"
        }

        project.task('fleetStartUnits', type: FleetStart) {
            description "kaller fleetctl start"
            group = DEFAULT_TASK_GROUP
            units= { return project.fleet.service_names }
            mustRunAfter "fleetSubmitUnitFiles"
        }

        project.task('fleetStopUnits', type: FleetStop) {
            description "kaller fleetctl stop"
            group = DEFAULT_TASK_GROUP
            units= { return project.fleet.service_names }
            ignorerFeil = true
        }

        project.task('fleetDestroyUnits', type: FleetDestroy) {
            description "kaller fleetctl destroy med unitnavn som argument"
            group = DEFAULT_TASK_GROUP
            units= { return project.fleet.service_names }
            ignorerFeil = true
            mustRunAfter "fleetStopUnits"
        }

        project.task('fleetSubmitAndStart') {
            description "laster opp unit-filer og starter de enkelte unitene"
            group = DEFAULT_TASK_GROUP
            // dependsOn gives no order between these two; the mustRunAfter on fleetStartUnits puts
            // submission first.
            dependsOn = ['fleetSubmitUnitFiles', 'fleetStartUnits']
            // fleetSubmitUnitFiles's own mustRunAfter puts teardown before submission and start.
            mustRunAfter "fleetStopAndDestroy"
        }

        project.task('fleetStopAndDestroy') {
            description "stopper alle uniter og fjerner alle unit-definisjoner samt service-filer"
            group = DEFAULT_TASK_GROUP
            // Run order comes from mustRunAfter: stop, then destroy by name, then destroy by file.
            dependsOn = ['fleetStopUnits', 'fleetDestroyUnits', 'fleetDestroyUnitFiles']
        }

        project.task('fleetRedeploy') {
            description "stopper og fjerner alle instanser, oppdaterer service-definisjoner og starter instansene "
            group = DEFAULT_TASK_GROUP
            // Copying precedes submission and file-path destroy because those tasks must run after
            // kopierServiceDefinisjoner.
            dependsOn = ['kopierServiceDefinisjoner', 'fleetStopAndDestroy', 'fleetSubmitAndStart']
        }

        project.task('fleetRedeployUtenKopierServiceDefinisjoner') {
            description "stopper og fjerner alle instanser, oppdaterer service-definisjoner og starter instansene "
            group = DEFAULT_TASK_GROUP
            dependsOn = ['fleetStopAndDestroy', 'fleetSubmitAndStart']
        }

        project.task('fleetInfo') {
            description "Viser info om fleet-konfigurasjon"
            group = DEFAULT_TASK_GROUP
        }.doLast {
            println "fleet plugin konfig:\n ${extension.toString()}"
        }
    }

    private FleetPluginExtension initExtension(Project project) {
        FleetPluginExtension extension = project.extensions.create('fleet', FleetPluginExtension)

        extension.endpoint = extensionVerdiFraProjectPropertyEllerEnv('fleetEndpoint', 'FLEETCTL_ENDPOINT', project)
        extension.tunnel = extensionVerdiFraProjectPropertyEllerEnv('fleetTunnel', 'FLEETCTL_TUNNEL', project)
        extension.ssh_username = extensionVerdiFraProjectPropertyEllerEnv('fleetSshUsername', 'FLEETCTL_SSH_USERNAME', project)

        extension
    }

    private extensionVerdiFraProjectPropertyEllerEnv(String propertynavn, String envNavn, Project project) {
        // A project property such as -PfleetTunnel wins over the environment variable; if neither
        // is set, the result is null.
        project.hasProperty(propertynavn) ? project.property(propertynavn) : System.env[envNavn]
    }
}
