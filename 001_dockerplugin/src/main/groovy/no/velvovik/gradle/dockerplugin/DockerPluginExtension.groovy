/*
 * Adds an image name and a tag to the inherited Docker connection settings, and renders all of
 * them as an indented, multi-line string. The string starts with a newline, so it reads as a block
 * when appended to a log message.
 */
package no.velvovik.gradle.dockerplugin

import com.bmuschko.gradle.docker.DockerExtension
import org.gradle.api.Project

/**
 * Kan brukes top level i gradle for å sette informasjon til bruk ved bygging
 * og push til docker hub.
 *
 * En slik blokk kan se slik ut:
 *
 * velvovikDocker {
 *      classpath = configurations.compile
 *      certPath = new File(System.properties.'user.home', '.docker/machine/machines/default')
 *      url = "https://192.168.99.100:2376"
 *      //image_navn:tag
 *      image_navn = "example/gradlerestapp"
 *      //Endrer pr. test/release
 *      tag = "latest"
 *      registryCredentials {
 *          url = 'http://registry.example:5000'
 *          username = 'admin'
 *          password = '<password>'
 *          email = 'admin@example.com'
 *      }
 *
 * }
 *
 */
class DockerPluginExtension extends DockerExtension {
    /**
     * Declared with def, so any value a build script assigns is kept as given; unset, it prints as
     * null.
     */
    def image_navn
    def tag

    DockerPluginExtension(Project project) {
        super(project)
    }

    /**
     * The safe-navigation operator makes each credential line print null when no
     * registryCredentials block is set, instead of throwing; the password is shown only as a
     * count of its characters.
     */
    @Override
    String toString() {
        " \n" +
                "    image_navn: ${image_navn}\n" +
                "    tag: ${tag}\n" +
                "    \n" +
                "    classpath: ${classpath}\n" +
                "    url: ${url}\n" +
                "    certPath: ${certPath}\n" +
                "    apiVersion: ${apiVersion}\n" +
                "    \n" +
                "    registryCredentials.url: ${registryCredentials?.url}\n" +
                "    registryCredentials.username: ${registryCredentials?.username}\n" +
                "    registryCredentials.password: ${(registryCredentials?.password ?: '').length()} tegn\n" +
                "    registryCredentials.email: ${registryCredentials?.email}\n"
    }

}
