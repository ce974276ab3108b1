/*
 * Gradle task that lists the releases, i.e. the tags matching startTagRegex, oldest first. The
 * task's startTagRegex falls back to the extension's value when unset.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Reads the Git repository's tags")
class ListGithubReleases extends BasisGithubReleaseTask {

    @Input
    @Optional
    String startTagRegex

    @TaskAction
    void run() {
        def regex = this.startTagRegex ?: config().startTagRegex
        def tags = github().findTagsMatching(regex)
        log.quiet("${tags.size()} releases tagged with tags matching ${regex}")
        tags.each { log.quiet("${it.name} (${it.commit.abbreviatedId} ${it.commit.dateTime.toLocalDate()})") }
    }
}
