/*
 * Checks the task types ListeGitEndringer and NyGithubRelease when declared directly in a build
 * script, with their own fraTagMatcher and Norwegian texts. The API server and repository are set
 * up as in GithubReleasePluginTest. endringer hands its changelog to endringslogCallback, which
 * appends to the project's kalt list. nyRelease tags the release, pushes, registers it and labels
 * its issues.
 */
package no.velvovik.gradle.githubreleaseplugin

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertThrows

class GithubReleaseTaskTypesTest {
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))
    static HttpServer api

    @TempDir
    File tmp
    File app

    @BeforeAll
    static void startApi(@TempDir File saker) {
        def issues = new File(saker, 'issues.json')
        issues.text = '[{"number": 1, "title": "Innlogging feiler", "labels": ["bug"]}, {"number": 2, "title": "Opprydding"}, {"number": 3, "title": "Ny funksjon PR"}]'
        api = new GroovyShell().parse(new File('../stubs/GithubApi.groovy')).start(0, issues)
    }

    @AfterAll
    static void stoppApi() {
        api.stop(0)
    }

    static Object hent(String sti) {
        new JsonSlurper().parse(new URL("http://127.0.0.1:${api.address.port}/repos/velvovik/app$sti"))
    }

    @BeforeEach
    void repo() {
        assert ['bash', '../example/git-repo.sh', tmp.path].execute().waitFor() == 0
        app = new File(tmp, 'app')
        // ext.kalt is a project extra property, so the test can read it after the build as
        // project.kalt.
        new File(app, 'build.gradle').text = """import no.velvovik.gradle.githubreleaseplugin.*
apply plugin: GithubReleasePlugin
version = '2.0'
githubrelease {
    githubRepo = 'velvovik/app'
    githubAuthUsername = 'dev'
    githubAuthToken = 'hemmelig'
    githubApiUrl = 'http://127.0.0.1:${api.address.port}'
}
ext.kalt = []
task endringer(type: ListeGitEndringer) {
    fraTagMatcher = 'v.*'
    endringslogCallback = { tekst, html -> kalt << tekst << html }
}
task nyRelease(type: NyGithubRelease) {
    fraTagMatcher = 'v.*|rel-.*'
    issueLabel = 'levert'
}
"""
    }

    @Test
    void 'endringer lager den norske endringsloggen og kaller endringslogCallback'() {
        // The project is kept so kalt can be read after the run.
        def project = RUN.project(app)
        RUN.run(project, ['endringer'])
        // The callback appends the text and then the html, so after one run kalt holds exactly
        // those two.
        def (tekst, html) = project.kalt
        assert tekst.startsWith('# Endringslog')
        assert tekst.contains('### [Innlogging feiler (#1)](https://github.com/velvovik/app/issues/1)\ntags: bug')
        // Here the commit body follows its subject as plain text, not inside a code fence as in
        // the English log.
        assert tekst =~ /\* Rydder opp #2\n\nFlere detaljer her\n \[\(Dev Utvikler \/ \d\d-\d\d-\d{4}\)\]/
        assert tekst.contains('## Commits uten sakstilknytning\n\n* Uten sak')
        assert html.startsWith('<h1>Endringslog</h1>')
    }

    @Test
    void 'nyRelease tagger rel-versjon, pusher, registrerer releasen og merker sakene'() {
        RUN.run(RUN.project(app), ['nyRelease'])
        // The release tag is 'rel-' plus version 2.0, and fraTagMatcher accepts both v.* and
        // rel-.*.
        assert ['git', 'tag'].execute(null, new File(tmp, 'origin.git')).text.readLines() == ['rel-2.0', 'v1.0']
        assert hent('/releases').find { it.tag_name == 'rel-2.0' }.body.contains('tags: bug, levert')
        assert [1, 2, 3].every { 'levert' in hent("/issues/$it/labels")*.name }
        // On a second run rel-2.0 is now the newest matching tag and equals the release tag, so
        // the task refuses.
        def feil = assertThrows(IllegalArgumentException) { RUN.run(RUN.project(app), ['nyRelease']) }
        assert feil.message == 'relaseTag (rel-2.0) er lik fraTag (rel-2.0)'
    }
}
