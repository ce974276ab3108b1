/*
 * Holds the settings for building a changelog and publishing a release from a Gradle project.
 * `init` fills in project-based defaults: the root directory as the repository path, the
 * subproject's path relative to the root, a release tag that follows the project version lazily,
 * and a callback that writes the Markdown and HTML changelogs into the root build directory.
 * `template` is a Groovy template whose output starts with `title`. `toString` prints every
 * setting, with the token masked.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.Project

class GithubReleasePluginExtension {

    String pathToLocalRepo
    String githubRepo
    String githubAuthUsername
    String githubAuthToken
    String githubApiUrl = 'https://api.github.com'
    List<String> includedPaths
    /**
     * The single capture group holds the digits after '#', so "Merge pull request #42" captures
     * 42.
     */
    String pullRequestMergeRegex = /.*Merge pull request #(\d+)/
    String startTagRegex = '.*'
    String untilTag = 'HEAD'
    def releaseTag
    String releaseTagDescription = 'release created using githubReleasePlugin'
    String issueLabel = 'prodsatt'
    String title = 'Changelog'

    /**
     * Bindings used: title, repo, issues (entries with issue and commits) and
     * commits_without_issue; "No changes" renders when both lists are null or empty.
     */
    String template = '''
# ${title}
<% if ((!issues || issues.empty) && (!commits_without_issue || commits_without_issue.empty)){ %>
No changes
<% } %>
<% if (issues && !issues.empty){ %>
## Github issues
<% issues.each({ issueAndCommits -> %>
### [${issueAndCommits.issue.title()} (#${issueAndCommits.issue.number()})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/issues/${issueAndCommits.issue.number()})
tags: ${ issueAndCommits.issue.labels().iterate().collect({it.name()}).join(', ') }
<% issueAndCommits.commits.each({ commit -> %>
* ${commit.shortMessage} [(${commit.author.name} / ${commit.dateTime.format 'dd-MM-yyyy'})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/commit/${commit.id})
<% if (!commit.detaljer.empty){ %>
```
${commit.detaljer}
```
<% } %>
<% }) %>
<% }) %>
<% } %>

<% if (commits_without_issue && !commits_without_issue.empty){ %>
## Commits not referring any issues
<% commits_without_issue.each({ commit -> %>
* ${commit.shortMessage} [(${commit.author.name} / ${commit.dateTime.format 'dd-MM-yyyy'})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/commit/${commit.id})
<% if (!commit.detaljer.empty){ %>
```
${commit.detaljer}
```
<% } %>
<% }) %>
<% } %>
        '''

    def init(Project project){
        pathToLocalRepo = project.rootDir.absolutePath
        // String minus removes the first match: root /w/app with project /w/app/lib gives ['lib'];
        // the root project itself gets an empty list. Git paths use '/' on every system.
        includedPaths = (project.projectDir.absolutePath!=project.rootDir.absolutePath) ? [(project.projectDir.absolutePath-project.rootDir.absolutePath-File.separator).replace(File.separator, '/')] : []
        // The lazy GString reads project.version each time it is rendered, so a version set later
        // in the build script still applies.
        releaseTag = "${->project.version}"
        // The build directory is created first so both writes can succeed on a clean checkout.
        changeLogCallback = { mdLog, htmlLog ->
            project.rootProject.buildDir.mkdir()
            new File(project.rootProject.buildDir, 'changelog.md').write(mdLog)
            new File(project.rootProject.buildDir, 'changelog.html').write(htmlLog)
        }
    }

    Closure changeLogCallback

    String toString(){
        return """
pathToLocalRepo: ${pathToLocalRepo}
githubRepo: ${githubRepo}
githubAuthUsername: ${githubAuthUsername}
githubAuthToken: ${(githubAuthToken?:'').replaceAll('.','x')}
githubApiUrl: ${githubApiUrl}
includedPaths: ${includedPaths}
startTagRegex: ${startTagRegex}
untilTag: ${untilTag} 
releaseTag: ${releaseTag} 
releaseTagDescription: ${releaseTagDescription}
issueLabel: ${issueLabel}
title: ${title} 
template: ${template}
"""
    }

}
