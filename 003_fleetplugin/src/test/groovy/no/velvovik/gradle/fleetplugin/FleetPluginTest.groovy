/*
 * Checks FleetPlugin's tasks by running them through Run.groovy against a build script with two
 * unit files. kjør captures what tasks print. tilstand reads fleetListUnits output to get each of
 * this test's units as ACTIVE/SUB, so tests can drive submit, start, stop and destroy and check
 * the state between runs. The ssh-agent test needs SSH_AUTH_SOCK set and ssh-agent and ssh-add on
 * the path.
 */
package no.velvovik.gradle.fleetplugin

import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FleetPluginTest {
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))

    @TempDir
    File dir
    List<String> units

    @BeforeEach
    void byggeskript() {
        // the fleetctl stand-in's state is shared, so each test names its units after its own folder
        def navn = dir.name
        // For a folder named junit7 this gives 'junit7-web.service' and 'junit7-db.service'.
        // toString turns them into Strings, so `in units` and inspect() behave as for plain text.
        units = ['web', 'db'].collect { "$navn-${it}.service".toString() }
        // Each file holds an @VERSION@ token that unit_files_filter replaces with 1.2 when the
        // files are copied.
        units.each { new File(dir, it).text = '[Service]\nExecStart=/usr/bin/docker run app:@VERSION@\n' }
        // inspect() writes the list as a Groovy literal, e.g. ['junit7-web.service',
        // 'junit7-db.service'], so files and service names match.
        new File(dir, 'build.gradle').text = """apply plugin: no.velvovik.gradle.fleetplugin.FleetPlugin
fleet { unit_files = ${units.inspect()}; service_names = ${units.inspect()}; unit_files_filter = [VERSION: '1.2'] }"""
    }

    /**
     * props comes first so callers can write named -P values before the task names, which Groovy
     * gathers into the leading Map. System.out is restored in finally so later output is kept even
     * when a task throws.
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

    List<String> tilstand() {
        // Splits each output line on whitespace and keeps rows whose first column is one of this
        // test's units. It joins the third and fourth columns, e.g. 'inactive/dead'; the header
        // and other tests' units drop out.
        kjør('fleetListUnits').readLines()*.split().findAll { it[0] in units }.collect { it[2] + '/' + it[3] }
    }

    @Test
    void 'fleetInfo viser innstillingene fra -P'() {
        def ut = kjør('fleetInfo', fleetEndpoint: 'http://127.0.0.1:4001', fleetTunnel: '127.0.0.1:2222', fleetSshUsername: 'core')
        ['endpoint: http://127.0.0.1:4001', 'tunnel: 127.0.0.1:2222', 'ssh_username: core', "unit_files: $units"].each { assert ut.contains(it) }
    }

    @Test
    void 'registrerFleetSshKey legger vagrants noekkel i ssh-agent'() {
        // Any old socket file is deleted first, since the agent must create the path itself. -D
        // keeps the agent in the foreground so destroy stops it.
        def sock = System.getenv('SSH_AUTH_SOCK')
        new File(sock).delete()
        def agent = ['ssh-agent', '-D', '-a', sock].execute()
        try {
            // Polls every 100 ms until the agent has made its socket, before the task tries to add
            // a key.
            while (!new File(sock).exists()) sleep(100)
            kjør('registrerFleetSshKey')
            // Lists the agent's keys and checks that the added key's comment is present.
            assert 'ssh-add -l'.execute().text.contains('vagrant stand-in')
        } finally {
            agent.destroy()
        }
    }

    @Test
    void 'konfigVagrantFleetTunnel setter tunnel til porten fra vagrant'() {
        assert kjør('konfigVagrantFleetTunnel', 'fleetInfo').contains('tunnel: 127.0.0.1:2222')
    }

    @Test
    void 'fleetListUnits viser overskrift og enheter'() {
        def ut = kjør('kopierServiceDefinisjoner', 'fleetSubmitUnitFiles', 'fleetListUnits')
        assert ut.contains('UNIT\tMACHINE\tACTIVE\tSUB')
        assert ut.contains("${units[0]}\t1a2b/127.0.0.1\tinactive\tdead")
    }

    @Test
    void 'kopierServiceDefinisjoner filtrerer unitfilene til build'() {
        kjør('kopierServiceDefinisjoner')
        assert new File(dir, "build/${units[0]}").text.contains('docker run app:1.2')
    }

    @Test
    void 'submit, start, stopp og destroy'() {
        kjør('kopierServiceDefinisjoner', 'fleetSubmitUnitFiles')
        // Submitting alone leaves both units inactive/dead; only fleetStartUnits makes them
        // active/running.
        assert tilstand() == ['inactive/dead'] * 2
        kjør('fleetStartUnits')
        assert tilstand() == ['active/running'] * 2
        kjør('fleetStopUnits')
        assert tilstand() == ['inactive/dead'] * 2
        kjør('fleetDestroyUnits')
        // After destroy no row for this test's units remains.
        assert tilstand() == []
        // feil ignoreres: enhetene finnes ikke lenger
        kjør('fleetDestroyUnits', 'fleetDestroyUnitFiles')
    }

    @Test
    void 'samletaskene kjoerer sine tasks i rekkefoelge'() {
        def ut = kjør('fleetRedeploy')
        // Run.groovy prints '> Task :name' only after all of a task's dependencies and scheduled
        // mustRunAfter tasks have run. This list therefore pins how fleetRedeploy's parts depend
        // on and order each other.
        assert ut.findAll(/> Task :(\w+)/) { it[1] } == ['fleetStopUnits', 'fleetDestroyUnits', 'kopierServiceDefinisjoner',
                'fleetDestroyUnitFiles', 'fleetStopAndDestroy', 'fleetSubmitUnitFiles', 'fleetStartUnits', 'fleetSubmitAndStart', 'fleetRedeploy']
        assert tilstand() == ['active/running'] * 2
        kjør('fleetStopAndDestroy')
        assert tilstand() == []
        kjør('fleetSubmitAndStart')
        assert tilstand() == ['active/running'] * 2
    }
}
