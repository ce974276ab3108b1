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

}
