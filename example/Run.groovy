/*
 * Gradle's part of a build, for example/run and the tests: makes a Project for DIR with
 * ProjectBuilder, sets the -P values, applies DIR/build.gradle and runs the named tasks and their
 * dependencies once each, dependencies and mustRunAfter first.
 */
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.api.internal.provider.ValueSourceProviderFactory
import org.gradle.testfixtures.ProjectBuilder

static Project project(File dir, Map<String, String> props = [:]) {
    Project project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
            .withGradleUserHomeDir(new File(System.getProperty('java.io.tmpdir'), 'example-gradle-home')).build()
    props.each { k, v -> project.extensions.extraProperties.set(k, v) }
    // ProjectBuilder's gradle properties are always empty; -P values are gradle properties too
    def valueSources = project.services.get(ValueSourceProviderFactory)
    def field = valueSources.getClass().getDeclaredField('gradleProperties')
    field.accessible = true
    field.set(valueSources, [find: { props[it] }, mergeProperties: { it + props }] as GradleProperties)
    project.apply(from: new File(dir, 'build.gradle'))
    project
}

static void run(Project project, List<String> names) {
    def requested = names.collect { project.tasks.getByName(it) }
    Set<Task> scheduled = []
    Closure schedule
    schedule = { Task t -> if (scheduled.add(t)) t.taskDependencies.getDependencies(t).each(schedule) }
    requested.each(schedule)
    Set<Task> done = []
    Closure run
    run = { Task t ->
        if (!done.add(t)) return
        (t.taskDependencies.getDependencies(t) + t.mustRunAfter.getDependencies(t).findAll { it in scheduled }).sort { it.name }.each(run)
        println "> Task :${t.name}"
        t.actions.each { it.execute(t) }
    }
    requested.each(run)
}

if (args) {
    def (props, names) = args.drop(1).split { it.startsWith('-P') }
    int status = 0
    try {
        run(project(new File(args[0]).canonicalFile, props*.substring(2)*.split('=', 2).collectEntries()), names)
    } catch (Throwable e) {
        while (e.cause && e.cause != e) e = e.cause
        System.err.println "FAILURE: ${e.message ?: e}"
        status = 1
    }
    System.exit(status)
}
