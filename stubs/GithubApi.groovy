/*
 * Stand-in for the GitHub REST API, serving only the calls the release plugin makes through
 * jcabi-github: get an issue (404 when unknown), list and add its labels, create a release, set
 * and read its body, and render markdown raw (with commonmark). Issues come from a JSON file, e.g.
 * [{"number": 1, "title": "Login fails", "labels": ["bug"]}]; all else is kept in memory.
 * Start: stubs/github-api PORT ISSUES.json, then set githubrelease.githubApiUrl = 'http://127.0.0.1:PORT'.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

static HttpServer start(int port, File issuesFile) {
    Map<Integer, Map> issues = new JsonSlurper().parse(issuesFile).collectEntries {
        [(it.number as Integer): it + [labels: (it.labels ?: []).collect { [name: it] }]]
    }
    List<Map> releases = []
    def server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
    server.createContext('/') { HttpExchange ex ->
        String path = ex.requestURI.path, method = ex.requestMethod, body = ex.requestBody.text
        def reply = { int status, Object svar, String type = 'application/json' ->
            byte[] bytes = (svar instanceof String ? svar : JsonOutput.toJson(svar)).getBytes('UTF-8')
            ex.responseHeaders.add('Content-Type', type)
            ex.responseHeaders.add('X-RateLimit-Remaining', '5000')
            ex.responseHeaders.add('X-RateLimit-Reset', "${(System.currentTimeMillis() / 1000 as long) + 3600}")
            ex.sendResponseHeaders(status, bytes.length ?: -1)
            ex.responseBody.withStream { it.write(bytes) }
        }
        def issue = path =~ '^/repos/[^/]+/[^/]+/issues/(\\d+)(/labels)?$'
        def release = path =~ '^/repos/[^/]+/[^/]+/releases(/(\\d+))?$'
        if (method == 'POST' && path == '/markdown/raw') {
            reply(200, HtmlRenderer.builder().build().render(Parser.builder().build().parse(body)), 'text/html')
        } else if (issue.matches() && issues[issue.group(1) as Integer]) {
            def sak = issues[issue.group(1) as Integer]
            if (!issue.group(2)) {
                reply(200, sak)
            } else {
                if (method == 'POST') {
                    new JsonSlurper().parseText(body).each { navn -> if (!(navn in sak.labels*.name)) sak.labels << [name: navn] }
                }
                reply(200, sak.labels)
            }
        } else if (release.matches() && method == 'POST' && !release.group(1)) {
            releases << (new JsonSlurper().parseText(body) + [id: releases.size() + 1])
            reply(201, releases.last())
        } else if (release.matches() && !release.group(1)) {
            reply(200, releases)
        } else if (release.matches() && releases[(release.group(2) as int) - 1]) {
            def rel = releases[(release.group(2) as int) - 1]
            if (method == 'PATCH') rel.putAll(new JsonSlurper().parseText(body))
            reply(200, rel)
        } else {
            reply(404, [message: 'Not Found'])
        }
    }
    server.start()
    server
}

if (args) {
    start(args[0] as int, new File(args[1]))
    println "GitHub API stand-in on http://127.0.0.1:${args[0]}"
}
