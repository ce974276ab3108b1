/*
 * Gradle plugin entry point. It creates the githubrelease extension and initialises it with the
 * project. It then lazily registers three GitHub release tasks and a githubInfo task that prints
 * the extension, all in the same task group.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class GithubReleasePlugin implements Plugin<Project> {

    public static final String DEFAULT_TASK_GROUP = 'Github relase'

    @Override
    void apply(Project project) {
        // The name 'githubrelease' must match project.githubrelease, which the tasks read in
        // config().
        GithubReleasePluginExtension extension =
            project.extensions.create('githubrelease', GithubReleasePluginExtension)
        extension.init(project)

        // use tasks.register, for lazy registration
        project.tasks.register('githubChangeLog', GithubChangeLog){
            description = 'list all changes (commits and referred github issues) since last tag matching startTagRegex'
            group = DEFAULT_TASK_GROUP
        }
        project.tasks.register('newGithubRelease', NewGithubRelease){
            description = 'create new git tag and register new release in github with changelog based on commits ' +
                'since last release, also label all issues referenced by commits with configured issueLabel'
            group = DEFAULT_TASK_GROUP
        }
        project.tasks.register('listGithubReleases', ListGithubReleases){
            description = 'lists all relases tagged with tag matching startTagRegex'
            group = DEFAULT_TASK_GROUP
        }
        project.tasks.register('githubInfo'){
            description = 'shows applied configuration for the github release plugin'
            group = DEFAULT_TASK_GROUP
            // doLast prints at execution time, so the output shows the configuration after the
            // build script has set it.
            doLast {
                println "github release plugin config:\n ${extension.toString()}"
            }
        }
    }
}
