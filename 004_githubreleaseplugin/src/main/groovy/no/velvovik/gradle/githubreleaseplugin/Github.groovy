/*
 * Builds the data for a GitHub release from a local clone and the GitHub API. It finds tags,
 * collects the commits between two tags, links each commit to issues, labels those issues, renders
 * a changelog from a Groovy template, and tags, pushes and registers the release. Github holds the
 * opened Grgit clone and the API repo, and every call uses them. Changes uses both, and
 * calculateChanges() must run before addLabelToIssues() or generateChangeLog(). Commits are
 * wrapped in WrappedCommit so templates can read their extra message lines.
 */
package no.velvovik.gradle.githubreleaseplugin

import com.jcabi.github.Coordinates
import com.jcabi.github.Issue
import com.jcabi.github.Release
import com.jcabi.github.Repo
import com.jcabi.github.RtGitHub
import com.jcabi.github.wire.CarefulWire
import com.jcabi.http.request.DefaultResponse
import groovy.text.SimpleTemplateEngine
import groovy.transform.ToString
import org.ajoberstar.grgit.Commit
import org.ajoberstar.grgit.Credentials
import org.ajoberstar.grgit.Grgit
import org.ajoberstar.grgit.Tag
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class Github {

    Logger log = Logging.getLogger(this.class)
    private final GithubReleasePluginExtension config
    private final Grgit gitRepo
    private final Repo githubRepo

    public Github(GithubReleasePluginExtension config) {
        assert config.pathToLocalRepo
        assert config.githubRepo
        assert config.githubAuthUsername
        assert config.githubAuthToken

        this.config = config
        this.gitRepo = Grgit.open(dir: config.pathToLocalRepo, credentials: new Credentials(config.githubAuthUsername, config.githubAuthToken))
        // The inner RtGitHub supplies an authenticated request whose wire is wrapped in
        // CarefulWire with threshold 2. The outer RtGitHub sends all calls through that request,
        // and Coordinates.Simple parses githubRepo as an owner/name pair.
        this.githubRepo = new RtGitHub(new RtGitHub(config.githubAuthToken, URI.create(config.githubApiUrl)).entry().through(CarefulWire, 2)).repos().get(new Coordinates.Simple(config.githubRepo))
    }

    public Changes changes(String fromTag, String untilTag, List<String> includedPaths) {
        return new Changes([fromTag: fromTag, untilTag: untilTag, includedPaths: includedPaths])
    }

    public String mdToHtml(String mdFormated) {
        // Characters matching DefaultResponse.ERR are replaced with ? before the text goes to
        // GitHub's raw markdown endpoint, whose reply is returned as the rendered HTML.
        return githubRepo.github().markdown().raw(mdFormated.replaceAll(DefaultResponse.ERR,"?"))
    }

    public List<Tag> findTagsMatching(String regExp) {
        // String.matches needs the whole tag name to match the pattern. Tags are sorted oldest
        // commit first, so the last element is the newest.
        return gitRepo.tag.list().grep{ it.name.matches(regExp) }.sort{it.commit.time}
    }

    public void tagAndPush(String tagName, String message) {
        log.quiet("creating and pushing new tag ${tagName}")
        gitRepo.tag.add(name: tagName, message: message)
        // Pushes every local tag, not only the one just created.
        gitRepo.push(tags: true)
    }

    public void registerNewRelease(String releaseTag, String changeLog) {
        // find stops at the first closure that returns true. If every attempt returns false, find
        // yields null, which raises the exception below with the last error as its cause. Each
        // failed attempt sleeps one second first. The release is created once and kept, so a retry
        // only sets its body again.
        def release
        Throwable feil
        def success = (10..0).find{
            try {
                release = release ?: new Release.Smart(githubRepo.releases().create(releaseTag))
                release.body(changeLog)
                return true // success - break out of the loop
            } catch (Throwable e) {
                feil = e
                log.quiet("error during creation of github release with tag ${releaseTag}, pausing for one second before retrying" )
                sleep(1000) // wait a second and try again
                return false // failed, ask for a retry
            }
        }
        if (!success) {
            throw new IllegalStateException("Creation of github release with tag ${releaseTag} failed after 10 attempts, giving up..", feil)
        }
    }

    public class Changes {

        Logger log = Logging.getLogger(this.class)

        String fromTag
        String untilTag
        List<String> includedPaths

        private IssueAndAssocaitedCommits[] commitsGroupedByIssues

        public Changes calculateChanges() {
            // range(fromTag, untilTag) gives commits reachable from untilTag but not from fromTag,
            // limited to those touching includedPaths.
            def commits = gitRepo.log {
                range(fromTag, untilTag)
                paths = includedPaths
            }

            log.quiet("found ${commits.size()} commits between tag ${fromTag} and ${untilTag} for paths ${includedPaths}")

            // Each commit yields a list of issue/commit maps, and flatten merges them. groupBy
            // then collects commits by issue number, so a commit that refers to two issues appears
            // under both. Keys without an existing GitHub issue become groups whose issue is null.
            // Each group's commits are WrappedCommit objects.
            commitsGroupedByIssues = commits.collect{ new WrappedCommit(commit : it) }.
                    collect{  asListOfReferredIssues(it) }.flatten().groupBy { it.issue }.entrySet().
                    collect { new IssueAndAssocaitedCommits(issue: getIssue(it.key), commits: it.value.collect{it.commit}) }

            return this
        }

        public Changes addLabelToIssues(String issueLabel) {
            assert commitsGroupedByIssues != null: "forgott to invoke calculateChanges()?"

            // Groups without an issue are skipped, and each labelled issue costs one API call.
            commitsGroupedByIssues.grep{ it.issue != null }.collect{ it.issue}.forEach{
                log.quiet("added label '${issueLabel}' to issue #${it.number()}")
                it.labels().add([issueLabel])
            }
            return this
        }

        public String generateChangeLog(String changelogTemplate, Map additionalContext = [:]) {
            assert commitsGroupedByIssues != null: "forgott to invoke calculateChanges()?"

            // issues holds the groups whose issue was found. commits_without_issue holds the
            // commits of the first null-issue group, or null when there is none.
            def context = [
                      issues : commitsGroupedByIssues.grep{ it.issue != null },
                      commits_without_issue : commitsGroupedByIssues.find{ it.issue == null }?.commits,
                      repo: githubRepo
            ]

            // Entries in additionalContext replace defaults that have the same key.
            context.putAll(additionalContext)

            log.info("building changelog using context: ${context}")

            def changelog =  new SimpleTemplateEngine().createTemplate(changelogTemplate).make(context).toString().trim()

            log.quiet(changelog)
            return changelog
        }

        private def asListOfReferredIssues(WrappedCommit commit) {
            def associatedIssues = []

            def pullRequest = getPullRequest(commit.id)

            if (pullRequest) {
                associatedIssues << [issue: pullRequest, commit: commit]
            }

            // Each #N reference becomes an issue number, e.g. "Fix #12 and #7" gives 12 and 7.
            // Appending that list nests it inside associatedIssues, and the caller's flatten()
            // removes the nesting.
            if (commit.fullMessage =~ /#\d+/) {
                associatedIssues <<  commit.fullMessage.findAll(/#\d+/).collect {it.substring(1).toInteger()}.collect{ [issue: it, commit: commit] }
            }

            if (associatedIssues.isEmpty()) // no associated issues - make sure to still return the commit
                associatedIssues << [issue: null, commit: commit]

            return associatedIssues
        }

        private def getIssue(Integer key) {
            // Null and 0 keys both stand for commits without an issue.
            if (!key)
                return null

            def issue = new Issue.Smart(githubRepo.issues().get(key))
            if (!issue.exists()) {
                return null
            }
            return issue
        }

        private def getPullRequest(def commitId) {
            // Lists the merge commits on the ancestry path from this commit to HEAD, one per line,
            // i.e. the merges that brought it in.
            def cmd = "git log --merges --ancestry-path --oneline ${commitId}..HEAD"

            // stderr is merged into the text read below, so any error lines are also tested
            // against the merge regex.
            def prosess = new ProcessBuilder().command(cmd.split()).
                    directory(new File(config.pathToLocalRepo)).
                    redirectErrorStream(true).
                    start()

            // The output is read to its end before waiting, so a long log cannot fill the pipe.
            def mergeMsgs = prosess.text

            prosess.waitFor()

            // Group 1 of pullRequestMergeRegex must capture the pull request number. The first
            // matching line in git log's output order wins.
            def pr = mergeMsgs.readLines().grep{ mergeMsg ->  mergeMsg =~ "${config.pullRequestMergeRegex}"}.
                    collect{ pullMsg ->
                (pullMsg =~ "${config.pullRequestMergeRegex}")[0][1]
            }

            return pr.isEmpty() ? null : pr.first().toInteger()
        }

        @ToString(includeFields = true, includePackage = false)
        public static class IssueAndAssocaitedCommits {
            Issue issue
            List<Commit> commits
        }
    }

    public class WrappedCommit {

        @Delegate(deprecated = true)
        Commit commit

        public String getDetaljer() {
            // A message that is one line once its newlines are joined has no details. Otherwise
            // the short message is removed from the full one, e.g. "Fix login\n\nAdds retry" gives
            // "Adds retry".
            if (commit.fullMessage.replace("\n"," ").trim() == commit.shortMessage) {
                return ""
            }

            return (commit.fullMessage-commit.shortMessage).trim()
        }
    }
}
