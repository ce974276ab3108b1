/*
 * Gradle task base that turns configured unit file paths and service names into SystemdUnitInfo
 * entries, each pairing one unit file with its matching service names and target hosts. Hosts come
 * from the unit's [X-Fleet] block looked up in the project's systemd hostmap. The task action
 * first builds that list, then calls the subclass's kjør, which can copy unit files with scp, run
 * systemctl over ssh on each host, and poll unit state until the wanted active/sub state is
 * reached. With systemd.dryrun set, commands are printed but not run.
 */
package no.velvovik.gradle.systemdplugin

import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * abstrakt superklasse for tasks for interaksjon med systemd/fleet
 *
 */
abstract class BasisSystemdTask extends DefaultTask {

    @Input
    def systemd_unitfiles_directory = '/etc/systemd/system'

    @Input
    def unit_files = []   // en unit fil, en samling unit filer, eller en closure som gir dette

    @Input
    def service_names = [] // en service name, en samling service names, eller en closure som gir dette

    @Input
    def ignorerFeil = false

    /**
     * Null until initSystemdUnitInfos has run, so systemctl, scp and serviceTilstand must be
     * called only after it.
     */
    protected List<SystemdUnitInfo> systemdUnitInfos

    List<SystemdUnitInfo> initSystemdUnitInfos() {
        // These locals shadow the fields and hold the resolved arrays, so closures are evaluated
        // here at execution time rather than at configuration time.
        def unit_files = resolve_unit_files()
        def service_names = resolve_service_names()
        assert unit_files.size() > 0 , "forventet minst en unit_files"
        assert service_names.size() > 0 , "forventet minst en service_names"

        systemdUnitInfos = unit_files.collect { String unit_fil ->
            assert new File(unit_fil).isFile(), "Finner ikke unitfilen ${unit_fil} på disk"
            def unit = Paths.get(unit_fil)
            def hosts = resolveHosts(unit)
            def unitFilnavn = unit.fileName.toString()
            // Plain units match by exact name, e.g. unit file web.service matches only the service
            // name web.service.
            def serviceNames = service_names.grep { String service_name -> service_name == unitFilnavn }
            // Example: for web@.service, the name web@1 is cut after its last "@" to web@, which
            // equals web@.service minus .service, so it matches; a name without "@" cuts to an
            // empty string and never matches.
            if (unitFilnavn.endsWith("@.service")) {
                // template-unit: service names på formen navn@instans matches mot navn@.service
                serviceNames = service_names.grep { String service_name -> service_name.substring(0, service_name.lastIndexOf("@")+1) == unitFilnavn-".service" }
            }
            new SystemdUnitInfo(unitFil: unit, serviceNames: serviceNames, hosts: hosts)
        }

    }

    String[] resolve_unit_files() {
        // A single value is wrapped in a list, and Groovy coerces the returned collection to
        // String[].
        def res = unit_files instanceof Closure ? unit_files.call() : unit_files
        res instanceof Collection ? res : [res]
    }

    String[] resolve_service_names() {
        def res = service_names instanceof Closure ? service_names.call() : service_names
        res instanceof Collection ? res : [res]
    }

    /**
     * Forsøker å resolve hvilken maskin unita skal kjøre på. Dette gjøres ved å
     *  1. lese innholdet i [X-Fleet] blokken
     *  2. bruk MachineMetadata til å slå opp hostname i hostmap
     *  3. eller hvis Global=true så er alle maskinene i hostmap vertsnavn
     */
    List<String> resolveHosts(Path unitfil) {
        def hostmap = project.systemd.hostmap()
        def innhold = unitfil.text
        // matches() must cover the whole text, hence the [\S\s]* at both ends;
        // MachineMetadata=maskin=<word> must stand on the line directly after the [X-Fleet]
        // header.
        def maskinUttrykk = innhold =~ /[\S\s]*\[X-Fleet\]\s*\n\s*MachineMetadata\s*=\s*maskin\s*=\s*(\w+)[\S\s]*/
        if (maskinUttrykk.matches()) {
            String maskin = maskinUttrykk[0][1]
            assert hostmap.containsKey(maskin) , "hostmap ${hostmap} inneholder intet innslag for maskin ${maskin} lest fra X-Fleet blokk i unitfil ${unitfil}"
            return [hostmap[maskin]]
        }
        def globalUttrykk = innhold =~ /[\S\s]*\[X-Fleet\]\s*\n\s*Global\s*=\s*(true)[\S\s]*/
        if (globalUttrykk.matches()) {
            // Global units go to every host in the hostmap, with null entries dropped.
            return hostmap.values().grep{ it != null }
        }
        throw new IllegalArgumentException("unitfil $unitfil inneholdt ingen [X-Fleet] blokk, kan ikke resolve hvilken maskin uniten skal deployes til")
    }

    /**
     * Runs one ssh call per host and unit, passing all of that unit's service names joined by
     * spaces.
     */
    def systemctl(String operasjon) {
        systemdUnitInfos.each { info ->
            println "kaller systemctl $operasjon for tjenestene ${info.serviceNames} på maskinene ${info.hosts}"
            info.hosts.each { host ->
                def cmd = "${systemctl_cmd(host)} ${operasjon} ${info.serviceNames.join(" ")}"
                println("kaller $cmd ${project.systemd.dryrun?' \nsystemd.dryrun = true, systemct ikke kalt':''}")
                if (project.systemd.dryrun) {
                    // Returning from the each closure skips only this host; the loop goes on.
                    return
                }
                project.exec {
                    workingDir project.projectDir
                    executable 'bash'
                    args '-c', cmd
                    // When ignorerFeil is false, a non-zero exit from the remote command fails the
                    // build.
                    ignoreExitValue(ignorerFeil)
                }
            }
        }

    }

    String systemctl_cmd(String host) {
        def ssh_username = project.systemd.ssh_username()
        // The identity file option is added only when the value is non-empty and not the string
        // 'null'.
        def strict_host_key_checking_option = !project.systemd.strict_host_key_checking ? '-o "StrictHostKeyChecking=no"' : ''
        def ssh_identityfile_option = project.systemd.ssh_identityfile() && project.systemd.ssh_identityfile() != 'null' ? "-i ${project.systemd.ssh_identityfile()}" : ""
        "ssh ${strict_host_key_checking_option} ${ssh_identityfile_option} ${ssh_username}@${host} sudo systemctl"
    }

    /**
     * Kopierer unitfilene til maskinene
     */
    def scp() {
        systemdUnitInfos.each { info ->
            println "Kopierer ${info.unitFil} til maskinene ${info.hosts}"
            info.hosts.each { host ->
                def ssh_username = project.systemd.ssh_username()
                // Copies the local unit file into systemd_unitfiles_directory on the host; the ssh
                // username comes from the extension.
                def cmd = "${scp_cmd()} ${info.unitFil.toString()} ${ssh_username}@${host}:${systemd_unitfiles_directory}"
                println("kaller $cmd ${project.systemd.dryrun?' \nsystemd.dryrun = true, scp ikke kalt':''}")
                if (project.systemd.dryrun) {
                    return
                }

                project.exec {
                    workingDir project.projectDir
                    executable 'bash'
                    args '-c', cmd
                    ignoreExitValue(ignorerFeil)
                }

                println("Kopiert ${info.unitFil} til ${host}:${systemd_unitfiles_directory}")
            }
        }

    }

    String scp_cmd() {
        def strict_host_key_checking_option = !project.systemd.strict_host_key_checking ? '-o "StrictHostKeyChecking=no"' : ''
        def ssh_identityfile_option = project.systemd.ssh_identityfile() && project.systemd.ssh_identityfile() != 'null' ? "-i ${project.systemd.ssh_identityfile()}" : ""
        "scp -q ${strict_host_key_checking_option} ${ssh_identityfile_option}"
    }


    // enabler og starter unitene
    def startUnitsOgVentTilStartet(String activeState = 'active', String subState = 'running') {
        // Enable runs before start for every unit, then the task waits for the target state.
        systemctl('enable')
        systemctl('start')
        // The assert turns a false result into a task failure; no timeout is passed here, so the
        // wait has no limit.
        assert ventTilTilstand(activeState,subState)
        println "Unitene ${(systemdUnitInfos*.serviceNames).flatten()} startet"
    }

    // sjekker tilstanden i en loop med sleep til ønsket tilstand er nådd, eller det er timeout
    def ventTilTilstand(String active, String sub, def timeoutSek = null) {
        if (project.systemd.dryrun) {
            println "systemd.dryrun = true, venter ikke til tilstand er nådd"
            return true
        }
        sleep(2000)
        // With timeoutSek null, the limit is unused and only the null check keeps the loop going;
        // with 30 it becomes now+30000 ms.
        long limit = System.currentTimeMillis()+(timeoutSek?timeoutSek:0)*1000
        while(timeoutSek == null || System.currentTimeMillis() < limit) {
            def tilstand = serviceTilstand()
            println "tilstand: $tilstand"
            // A unit counts as unsatisfied when either its active or its sub state differs,
            // compared case-insensitively.
            def ikkeTilfredsstilt = tilstand.findAll{ !active.equalsIgnoreCase(it.active) || !sub.equalsIgnoreCase(it.sub) }
            ikkeTilfredsstilt.each{ println "${it.unit} på ${it.host} er ${it.active}/${it.sub}, forventet ${active}/${sub}"}
            if (ikkeTilfredsstilt.isEmpty()) {
                return true
            }
            sleep(5000)
        }
        println "ønsket tilstand ikke oppnådd innen timeout"
        return false
    }

    List<Map> serviceTilstand() {
        // Flattens the per-unit lists into one list of maps, one per service and host.
        systemdUnitInfos.collect { serviceTilstand(it)}.flatten()
    }

    List<Map> serviceTilstand(SystemdUnitInfo info) {
        info.hosts.collect { host ->
            info.serviceNames.collect { service_name ->
                def out = new ByteArrayOutputStream()
                // systemctl show prints lines such as ActiveState=active and SubState=running; the
                // exit value is not ignored here.
                def cmd = "${systemctl_cmd(host)} show --property=ActiveState --property=SubState ${service_name}"
                project.exec {
                    workingDir project.projectDir
                    executable 'bash'
                    args '-c', cmd
                    standardOutput out
                }

                def resultat = out.toString()
                // .+ stops at the line end; if a property line is missing, the [0] lookup throws.
                [unit: service_name, active: (resultat =~ /ActiveState=(.+)/)[0][1], sub: (resultat =~ /SubState=(.+)/)[0][1], host: host]

            }
        }.flatten()
    }


    @TaskAction
    def taskoppgave() {
        // Fills systemdUnitInfos before kjør, which relies on it.
        initSystemdUnitInfos()
        kjør()
    }

    /**
     * Subclasses put their specific work here, using systemctl, scp and ventTilTilstand.
     */
    abstract def kjør()

}
