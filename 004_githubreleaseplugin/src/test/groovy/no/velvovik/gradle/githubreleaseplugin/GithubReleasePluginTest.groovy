/*
 * Checks GithubReleasePlugin's tasks against a real git repository and the in-process API from
 * stubs/GithubApi.groovy. The server starts once per class with three issues, so labels and
 * releases added by one test remain for the next, and tests use distinct versions. Before each
 * test, git-repo.sh builds the repository under tmp, and byggeskript writes a build script
 * pointing githubApiUrl at the server. Tags pushed by the plugin are read back from origin.git.
 */
package no.velvovik.gradle.githubreleaseplugin

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertThrows

class GithubReleasePluginTest {
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))
    static HttpServer api
    /**
     * One buffer for the whole class, reset at the start of each kjør.
     */
    static final ByteArrayOutputStream UT = new ByteArrayOutputStream()

    @TempDir
    File tmp
    File app

    @BeforeAll
    static void startApi(@TempDir File saker) {
        def issues = new File(saker, 'issues.json')
        issues.text = '[{"number": 1, "title": "Innlogging feiler", "labels": ["bug"]}, {"number": 2, "title": "Opprydding"}, {"number": 3, "title": "Ny funksjon PR"}]'
        // Port 0 lets the system pick a free port; every URL reads it back from api.address.port.
        api = new GroovyShell().parse(new File('../stubs/GithubApi.groovy')).start(0, issues)
    }

    @AfterAll
    static void stoppApi() {
        api.stop(0)
    }

    static Object hent(String sti) {
        // sti is appended after the repository path, e.g. '/issues/1/labels' or '/releases'.
        new JsonSlurper().parse(new URL("http://127.0.0.1:${api.address.port}/repos/velvovik/app$sti"))
    }

    @BeforeEach
    void repo() {
        // Fails the test at once if the script exits non-zero.
        assert ['bash', '../example/git-repo.sh', tmp.path].execute().waitFor() == 0
        app = new File(tmp, 'app')
        byggeskript('')
    }

    /**
     * ekstra comes after the githubrelease block, so its assignments, e.g. to version or
     * startTagRegex, replace the values set above.
     */
    void byggeskript(String ekstra) {
        new File(app, 'build.gradle').text = """apply plugin: no.velvovik.gradle.githubreleaseplugin.GithubReleasePlugin
version = '1.1'
githubrelease {
    githubRepo = 'velvovik/app'
    githubAuthUsername = 'dev'
    githubAuthToken = 'hemmelig'
    githubApiUrl = 'http://127.0.0.1:${api.address.port}'
    startTagRegex = 'v.*'
}
$ekstra"""
    }

    String kjør(String... tasks) {
        // Gradle's logging keeps writing to the System.out of the first build, so every build writes to UT
        def ut = UT
        // Clears what earlier builds wrote, since UT is shared.
        ut.reset()
        def stdout = System.out
        System.out = new PrintStream(ut, true)
        try {
            RUN.run(RUN.project(app), tasks as List)
        } finally {
            System.out = stdout
        }
        ut.toString()
    }

    @Test
    void 'githubInfo viser innstillingene med token maskert'() {
        def ut = kjør('githubInfo')
        // 'hemmelig' has 8 characters and prints as eight x's. The newline checks that nothing
        // follows the mask.
        ['githubRepo: velvovik/app', 'githubAuthToken: xxxxxxxx\n', "githubApiUrl: http://127.0.0.1:${api.address.port}", 'startTagRegex: v.*'].each {
            assert ut.contains(it)
        }
    }

    @Test
    void 'githubChangeLog skriver endringsloggen som md og html'() {
        kjør('githubChangeLog')
        def md = new File(app, 'build/changelog.md').text
        assert md.contains('### [Innlogging feiler (#1)](https://github.com/velvovik/app/issues/1)\ntags: bug')
        assert md.contains('### [Opprydding (#2)]')
        assert md.contains('### [Ny funksjon PR (#3)]')
        // The commit line ends with the author and a date of two, two and four digits. Any date is
        // accepted, so the test does not depend on when the repository was made.
        assert md =~ /\* Rydder opp #2 \[\(Dev Utvikler \/ \d\d-\d\d-\d{4}\)\]/
        assert md.contains('```\nFlere detaljer her\n```')
        // Commits naming no issue get their own section.
        assert md.contains('## Commits not referring any issues\n\n* Uten sak')
        assert new File(app, 'build/changelog.html').text.contains('<h3><a href="https://github.com/velvovik/app/issues/1">Innlogging feiler (#1)</a></h3>')
    }

    @Test
    @Timeout(60L)
    void 'githubChangeLog henger ikke naar git log gir mer enn pipen rommer'() {
        // Runs git with the given arguments inside app and returns the Process.
        def git = { String... a -> (['git'] + a.toList()).execute(null, app) }
        // gren is the current branch ref, første the root commit and topp the current head.
        def (gren, første, topp) = [['symbolic-ref', 'HEAD'], ['rev-list', '--max-parents=0', 'HEAD'], ['rev-parse', 'HEAD']].collect { git(*it).text.trim() }
        def import_ = git('fast-import', '--quiet')
        import_.withWriter { ut ->
            (1..2000).each {
                def melding = "Merge pull request #3 from dev/feature-$it"
                ut << "commit $gren\ncommitter Dev <dev@example.no> 1767268800 +0000\ndata ${melding.length()}\n$melding\n${it == 1 ? "from $topp\n" : ''}merge $første\n\n"
            }
        }
        // A non-zero exit means fast-import rejected the stream.
        assert import_.waitFor() == 0
        byggeskript("githubrelease.includedPaths = ['a.txt']")
        // The @Timeout of 60 seconds fails the test if githubChangeLog blocks while reading the
        // long git log output.
        kjør('githubChangeLog')
        assert new File(app, 'build/changelog.md').text.contains('### [Innlogging feiler (#1)]')
    }

    @Test
    void 'uten tag som matcher starter endringsloggen paa HEAD'() {
        byggeskript("githubrelease.startTagRegex = 'finnes-ikke'")
        kjør('githubChangeLog')
        // With no matching tag the range starts and ends at HEAD, so the log holds only the
        // heading and 'No changes'.
        assert new File(app, 'build/changelog.md').text == '# Changelog\n\nNo changes'
    }

    @Test
    void 'newGithubRelease merker sakene, pusher taggen og registrerer releasen'() {
        byggeskript("version = 'r-15'")
        kjør('newGithubRelease')
        // Reading the labels back through the server confirms that each referenced issue was
        // labelled.
        assert [1, 2, 3].every { 'prodsatt' in hent("/issues/$it/labels")*.name }
        // git tag prints sorted names, so r-15 comes before the existing v1.0.
        assert ['git', 'tag'].execute(null, new File(tmp, 'origin.git')).text.readLines() == ['r-15', 'v1.0']
        def release = hent('/releases').find { it.tag_name == 'r-15' }
        // The body is written after labelling, so issue 1 lists bug together with prodsatt.
        assert release.body.startsWith('# Changelog') && release.body.contains('tags: bug, prodsatt') && release.body.contains('* Uten sak')
    }

    @Test
    void 'newGithubRelease beholder releasen naar endringsloggen feiler foerste gang'() {
        // This more specific context catches the first request under /releases/, i.e. one for a
        // release by id, answers 500 and removes itself. Later requests then reach the normal
        // handler. The test expects exactly one r-4 release with a changelog body afterwards.
        api.createContext('/repos/velvovik/app/releases/') { ex -> api.removeContext(ex.httpContext); ex.sendResponseHeaders(500, -1); ex.close() }
        byggeskript("version = 'r-4'")
        kjør('newGithubRelease')
        def releaser = hent('/releases').findAll { it.tag_name == 'r-4' }
        assert releaser.size() == 1 && releaser[0].body.startsWith('# Changelog')
    }

    @Test
    void 'newGithubRelease nekter naar releasetaggen er lik starttaggen'() {
        byggeskript("version = 'v1.0'")
        def feil = assertThrows(IllegalArgumentException) { kjør('newGithubRelease') }
        // The exact message is compared, so rewording it breaks this test.
        assert feil.message == 'relaseTag (v1.0) equals startTag (v1.0)'
    }

    @Test
    void 'listGithubReleases lister taggene som matcher startTagRegex'() {
        ['git', 'tag', 'v1.1'].execute(null, app).waitFor()
        ['git', 'tag', 'annet'].execute(null, app).waitFor()
        def ut = kjør('listGithubReleases')
        // Keeps lines starting with a tag followed by ' (' and a seven-character id. 'annet' fails
        // v.* and is left out, and v1.0 before v1.1 shows oldest first.
        assert ut.findAll(/(?m)^(\S+) \(\w{7} /) { it[1] } == ['v1.0', 'v1.1']
    }
}
