/*
 * Gradle task that builds a changelog from git history, starting at the latest tag matched by a
 * pattern and ending at a chosen ref. The inherited helpers sisteVersjon and endringer find that
 * start tag and render the commits and their linked issues through a Groovy template. The
 * resulting text goes to an optional callback and then to the log.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.tasks.TaskAction

public class ListeGitEndringer extends BasisGithubReleaseTask {

	String tittel = 'Endringslog'
	String fraTagMatcher = ".*"
	String tilOgMedTag = 'HEAD'
	List<String> inkluderteStier = []
	/**
	 * Single quotes keep each ${...} literal here, so the template engine fills them later from
	 * saker, commits_uten_sak, repo and tittel. If both lists are null or empty, the output is
	 * "ingen endringer".
	 */
	String mal = '''
# ${tittel}
<% if ((!saker || saker.empty) && (!commits_uten_sak || commits_uten_sak.empty)){ %>
ingen endringer
<% } %>
<% if (saker && !saker.empty){ %>
## Github issues
<% saker.each({ sakOgCommits -> %>
### [${sakOgCommits.issue.title()} (#${sakOgCommits.issue.number()})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/issues/${sakOgCommits.issue.number()})
tags: ${ sakOgCommits.issue.labels().iterate().collect({it.name()}).join(', ') }
<% sakOgCommits.commits.each({ commit -> %>
* ${commit.fullMessage} [(${commit.author.name} / ${commit.date.format 'dd-MM-yyyy'})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/commit/${commit.id})
<% }) %>
<% }) %>
<% } %>

<% if (commits_uten_sak && !commits_uten_sak.empty){ %>
## Commits uten sakstilknytning
<% commits_uten_sak.each({ commit -> %>
* ${commit.fullMessage} [(${commit.author.name} / ${commit.date.format 'dd-MM-yyyy'})](https://github.com/${repo.coordinates().user()}/${repo.coordinates().repo()}/commit/${commit.id})
<% }) %>
<% } %>
        '''
	/**
	 * Kalles med endringene og endringene som html
	 */
	Closure endringslogCallback

	@TaskAction
	public kjør(){
		// The null goes in the slot where NyGithubRelease passes its issueLabel.
		def endringer = endringer(sisteVersjon(fraTagMatcher),tilOgMedTag,inkluderteStier,null,mal, [tittel: tittel])
		kallEndringslogCallback(endringer)
		// quiet-level output still prints when Gradle runs with -q.
		log.quiet(endringer)
	}

	def kallEndringslogCallback(String endringer){
		// Groovy truth makes the callback optional. When set, it gets the plain text first, then
		// its HTML form.
		if(endringslogCallback){
			endringslogCallback.call(endringer, endringerSomHtml(endringer))
		}
	}
}
