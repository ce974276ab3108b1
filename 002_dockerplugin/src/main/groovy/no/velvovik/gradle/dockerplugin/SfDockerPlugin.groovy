/*
 * Creates the velvovikDocker block (SfDockerExtension) on the project.
 */
package no.velvovik.gradle.dockerplugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class SfDockerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('velvovikDocker', SfDockerExtension)
    }
}
