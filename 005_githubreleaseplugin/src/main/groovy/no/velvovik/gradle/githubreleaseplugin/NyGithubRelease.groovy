/*
 * Release task that reuses the changelog flow and adds two steps. It refuses to run when the
 * release tag equals the latest tag, then logs the changelog and calls the callback. Last, it tags
 * and pushes, then registers the release.
 */
package no.velvovik.gradle.githubreleaseplugin

import org.gradle.api.tasks.TaskAction

public class NyGithubRelease extends ListeGitEndringer {

	String releaseTag
	String releaseTagBeskrivelse
	String issueLabel

	@TaskAction
	public kjør(){

		def fraTag = sisteVersjon(fraTagMatcher)

		// Stops the release when its tag equals the start tag.
		if(fraTag == releaseTag()){
			throw new IllegalArgumentException("relaseTag (${releaseTag()}) er lik fraTag (${fraTag})")
		}

		def endringer = endringer(fraTag, tilOgMedTag, inkluderteStier, issueLabel, mal, [tittel: tittel])

		log.quiet(endringer)

		kallEndringslogCallback(endringer)

		// The tag is pushed before the release is registered under the same name.
		tagOgPush(releaseTag(), releaseTagBeskrivelse())

		registrerNyRelease(releaseTag(), endringer)
	}

	def releaseTag(){
		// A null or empty value falls back to the project version, e.g. 1.2 gives rel-1.2.
		releaseTag ? releaseTag : "rel-${project.version}"
	}

	def releaseTagBeskrivelse(){
		releaseTagBeskrivelse ? releaseTagBeskrivelse : "release bygget vhja githubReleasePlugin"
	}

}
