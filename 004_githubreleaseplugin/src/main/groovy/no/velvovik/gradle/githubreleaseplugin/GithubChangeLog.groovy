/*
 * Gradle task that computes the changes between a start tag and an until tag for the included
 * paths, then passes the rendered changelog to a callback. run stores the computed changes in a
 * field that changelog() reads, so run has to set it first. Each setting falls back to the
 * extension's value when the task's own value is unset.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "GitHub API and Git repository interactions are not cacheable")
class GithubChangeLog extends BasisGithubReleaseTask {

    @Input
    @Optional
    String startTagRegex
    @Input
    @Optional
    String untilTag
    @Input
    @Optional
    List<String> includedPaths = []
    @Input
    @Optional
    String title
    @Input
    @Optional
    String template
    @Input
    @Optional
    Closure changeLogCallback

    protected Github.Changes changes

    @TaskAction
    Object run() {
        changes = github().changes(findStartTag(), untilTag(), includedPaths()).calculateChanges()
        // If no callback is configured, the task only computes the changes and returns null. A
        // callback receives both the markdown and its HTML form.
        if (callback()) {
            def changelog = changelog()
            return callback().call(changelog, github().mdToHtml(changelog))
        }
        return null
    }

    // find _last git tag matching `startTagRegexp` or use "HEAD"
    String findStartTag() {
        def tags = github().findTagsMatching(startTagRegexp())
        if (tags.empty) {
            log.quiet "no tags matching ${startTagRegexp()}' found, using HEAD"
            return 'HEAD'
        }
        // last() picks the final tag in the order that findTagsMatching returns.
        tags.last().name
    }

    String changelog() {
        changes.generateChangeLog(
                        this.template ?: config().template,
            [title: (this.title ?: config().title)]
        )
    }
    private String startTagRegexp() {
        this.startTagRegex ?: config().startTagRegex
    }

    private List<String> includedPaths() {
        // The Elvis operator treats an empty list as unset, so the default [] falls back to the
        // extension's paths.
        this.includedPaths ?: config().includedPaths
    }

    private String untilTag() {
        this.untilTag ?: config().untilTag
    }

    private Closure callback() {
        this.changeLogCallback ?: config().changeLogCallback
    }
}
