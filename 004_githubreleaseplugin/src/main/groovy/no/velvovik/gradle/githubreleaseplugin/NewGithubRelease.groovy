/*
 * Gradle task that first runs the inherited changelog step and then publishes a release from it.
 * It finds the start tag, stops if it equals the release tag, labels the changed issues, tags and
 * pushes, and registers a release with the changelog. Task properties override the extension's
 * values.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Creates new GitHub releases and Git tags, which are not cacheable")
class NewGithubRelease extends GithubChangeLog {

    @Input @Optional String releaseTag
    @Input @Optional String releaseTagDescription
    @Input @Optional String issueLabel

    @Override
    @TaskAction
    def run(){
        super.run()
        def startTag = findStartTag()
        // Stops before any issue is labelled or tag pushed.
        if (startTag==releaseTag()){
            throw new IllegalArgumentException("relaseTag (${releaseTag()}) equals startTag (${startTag})")
        }
        // Labels go on before tagging, so an error here leaves no tag.
        changes.addLabelToIssues(issueLabel ?: config().issueLabel)
        github().tagAndPush(releaseTag(), releaseTagDescription())
        github().registerNewRelease(releaseTag(), changelog())
    }

    def releaseTag(){
        // toString turns the extension's lazy GString into the current version.
        return releaseTag ?: config().releaseTag.toString()
    }

    def releaseTagDescription(){
        return releaseTagDescription ?: config().releaseTagDescription
    }

}
