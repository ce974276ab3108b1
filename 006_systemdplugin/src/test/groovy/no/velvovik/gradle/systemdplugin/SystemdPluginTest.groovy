/*
 * Checks SystemdPlugin's tasks with two unit files. web@.service is a template tied to machine a
 * through X-Fleet MachineMetadata; agent.service is global. hostmap turns metadata values into
 * host names, so web@1 and web@2 go to h1, and agent goes to both h1 and h2. Copies, enable marks
 * and starts are checked through the per-host folders under HOSTS, inside the STUBS_STATE
 * directory, and through systemdUnitsStatus output.
 */
package no.velvovik.gradle.systemdplugin

import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SystemdPluginTest {
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))
    static final File HOSTS = new File(System.getenv('STUBS_STATE'), 'hosts')

    @TempDir
    File dir
    String h1, h2

    @BeforeEach
    void byggeskript() {
        // the stand-ins' machines are shared, so each test names its hosts after its own folder
        def navn = dir.name
        (h1, h2) = ["$navn-h1".toString(), "$navn-h2".toString()]
        // MachineMetadata=maskin=a ties this unit to hostmap key a; Global=true on agent.service
        // sends it to every host in hostmap.
        new File(dir, 'web@.service').text = '[Service]\nExecStart=/usr/bin/docker run app:@VERSION@\n\n[X-Fleet]\nMachineMetadata=maskin=a\n'
        new File(dir, 'agent.service').text = '[Service]\nExecStart=/usr/bin/agent\n\n[X-Fleet]\nGlobal=true\n'
        new File(dir, 'build.gradle').text = """apply plugin: no.velvovik.gradle.systemdplugin.SystemdPlugin
systemd {
    hostmap = [a: '$h1', b: '$h2']
    ssh_username = 'core'
    unit_files = ['web@.service', 'agent.service']
    service_names = ['web@1.service', 'web@2.service', 'agent.service']
    unit_files_filter = [VERSION: '1.2']
}
"""
    }

    /**
     * props comes first so named -P values can precede the task names. System.out is restored in
     * finally even when a task throws.
     */
    String kjør(Map props = [:], String... tasks) {
        def ut = new ByteArrayOutputStream()
        def stdout = System.out
        System.out = new PrintStream(ut, true)
        try {
            RUN.run(RUN.project(dir, props), tasks as List)
        } finally {
            System.out = stdout
        }
        ut.toString()
    }

    List<String> status() {
        kjør('systemdUnitsStatus').findAll(/\[unit:(\S+), active:(\w+), sub:(\w+), host:(\S+)\]/) { "${it[1]}@${it[4]} ${it[2]}/${it[3]}".toString() }
    }

    @Test
    void 'systemdInfo viser innstillinger og hvilke maskiner unitene skal til'() {
        def ut = kjør('systemdInfo')
        assert ut.contains("hostmap: [a:$h1, b:$h2]")
        assert ut.contains("serviceNames: [web@1.service, web@2.service]\nhosts: [$h1]")
        assert ut.contains("serviceNames: [agent.service]\nhosts: [$h1, $h2]")
        // A systemdHostmap -P value, given as JSON, replaces the script's hostmap, so machine a
        // maps to x1.
        assert kjør('systemdInfo', systemdHostmap: '{"a":"x1"}').contains('hosts: [x1]')
    }

    @Test
    void 'unit uten X-Fleet-blokk gir pluginens feilmelding'() {
        // Rewrites agent.service without an X-Fleet block; systemdInfo must then throw with the
        // plugin's message.
        new File(dir, 'agent.service').text = '[Service]\nExecStart=/usr/bin/agent\n'
        def feil = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException) { kjør('systemdInfo') }
        assert feil.message.contains('inneholdt ingen [X-Fleet] blokk')
    }

    @Test
    void 'systemdUnitsStatus viser tilstanden per maskin'() {
        // Four rows: the two web instances on h1, then agent on each host.
        assert status() == ["web@1.service@$h1 inactive/dead", "web@2.service@$h1 inactive/dead",
                            "agent.service@$h1 inactive/dead", "agent.service@$h2 inactive/dead"]*.toString()
    }

    @Test
    void 'kopierServiceDefinisjoner filtrerer unitfilene til build'() {
        kjør('kopierServiceDefinisjoner')
        assert new File(dir, 'build/web@.service').text.contains('docker run app:1.2')
    }

    @Test
    void 'systemdSubmitUnitFiles kopierer hver unit til sine maskiner'() {
        kjør('kopierServiceDefinisjoner', 'systemdSubmitUnitFiles')
        // list() returns names in no set order, hence the sort for h1.
        assert new File(HOSTS, "$h1/etc/systemd/system").list().sort() == ['agent.service', 'web@.service']
        assert new File(HOSTS, "$h2/etc/systemd/system").list() == ['agent.service']
    }

    @Test
    void 'start, stopp og disable'() {
        kjør('kopierServiceDefinisjoner', 'systemdSubmitUnitFiles', 'systemdStartUnits')
        assert status().every { it.endsWith('active/running') }
        // Starting also enables each unit, shown by a per-unit .enabled file under .units.
        assert new File(HOSTS, "$h1/.units/web@2.service.enabled").exists()
        kjør('systemdStopUnits')
        assert status().every { it.endsWith('inactive/dead') }
        kjør('systemdDisableUnits')
        assert !new File(HOSTS, "$h1/.units/web@2.service.enabled").exists()
    }

    @Test
    void 'samletaskene kjoerer sine tasks i rekkefoelge'() {
        def ut = kjør('systemdRedeploy')
        // The copy runs first, then stop, disable and destroy, then submit and start, each
        // aggregate after its parts. This follows Run.groovy's dependency and mustRunAfter
        // ordering.
        assert ut.findAll(/> Task :(\w+)/) { it[1] } == ['kopierServiceDefinisjoner', 'systemdStopUnits', 'systemdDisableUnits',
                'systemdDestroyUnitFiles', 'systemdStopAndDisable', 'systemdSubmitUnitFiles', 'systemdStartUnits', 'systemdSubmitAndStart', 'systemdRedeploy']
        assert status().every { it.endsWith('active/running') }
        kjør('systemdStopAndDisable')
        assert status().every { it.endsWith('inactive/dead') }
        // Redeploys from the files already in build, without running the copy task.
        kjør('systemdRedeployUtenKopierServiceDefinisjoner')
        assert status().every { it.endsWith('active/running') }
    }

    @Test
    void 'dryrun viser ssh- og scp-kommandoene uten aa kalle dem'() {
        new File(dir, 'build.gradle') << 'systemd.dryrun = true\n'
        def ut = kjør('kopierServiceDefinisjoner', 'systemdSubmitAndStart')
        // The two spaces are part of the command text the plugin prints, so both are needed for a
        // match.
        assert ut.contains("kaller scp -q -o \"StrictHostKeyChecking=no\"  ${dir}/build/agent.service core@$h2:/etc/systemd/system")
        assert ut.contains("kaller ssh -o \"StrictHostKeyChecking=no\"  core@$h1 sudo systemctl start web@1.service web@2.service")
        // In dryrun no folder is created under HOSTS for h1, showing that scp and ssh were only
        // printed.
        assert !new File(HOSTS, h1).exists()
    }
}
