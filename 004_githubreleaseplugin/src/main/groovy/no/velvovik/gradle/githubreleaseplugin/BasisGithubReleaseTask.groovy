/*
 * Base for the plugin's tasks: reads settings from the project's githubrelease extension and
 * builds a Github client from them.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.DefaultTask
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.Internal
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "GitHub API interactions are not cacheable")
class BasisGithubReleaseTask extends DefaultTask {

    @Internal
    Logger log = Logging.getLogger(this.class)

    private Github _github
    Github github() {
        // The client is built on the first call and reused for later calls on the same task
        // instance.
        if (!_github) _github = new Github(config())
        return _github
    }

    GithubReleasePluginExtension config() {
        return project.githubrelease
    }

    // siste tag som matcher regex, eller HEAD når ingen matcher
    String sisteVersjon(String regex) {
        def tags = github().findTagsMatching(regex)
        return tags ? tags.last().name : 'HEAD'
    }

    // endringslogg fra mal, som leser saker, commits_uten_sak og repo; sakene merkes med issueLabel når den er gitt
    String endringer(String fraTag, String tilTag, List<String> stier, String issueLabel, String mal, Map ekstraKontekst) {
        def changes = github().changes(fraTag, tilTag, stier).calculateChanges()
        if (issueLabel) changes.addLabelToIssues(issueLabel)
        def grupper = changes.commitsGroupedByIssues
        return changes.generateChangeLog(mal, [saker: grupper.grep { it.issue != null }, commits_uten_sak: grupper.find { it.issue == null }?.commits] + ekstraKontekst)
    }

    String endringerSomHtml(String tekst) {
        return github().mdToHtml(tekst)
    }

    void tagOgPush(String tag, String beskrivelse) {
        github().tagAndPush(tag, beskrivelse)
    }

    void registrerNyRelease(String tag, String endringer) {
        github().registerNewRelease(tag, endringer)
    }

}
