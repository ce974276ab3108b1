/*
 * Creates the velvovikDocker block (DockerPluginExtension) on the project.
 */
package no.velvovik.gradle.dockerplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class DockerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('velvovikDocker', DockerPluginExtension, project)
    }
}
