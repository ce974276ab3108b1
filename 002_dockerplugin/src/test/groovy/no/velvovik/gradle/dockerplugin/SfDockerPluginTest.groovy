/*
 * Checks SfDockerPlugin's velvovikDocker block: its defaults with nothing set, and values filled
 * from -P properties. velvovikDocker appends the given script after the apply line. It passes
 * props to Run.groovy's project, which sets them as both extra and gradle properties, and returns
 * the extension's toString text.
 */
package no.velvovik.gradle.dockerplugin

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SfDockerPluginTest {
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))

    @TempDir
    File dir

    String velvovikDocker(String skript, Map props = [:]) {
        new File(dir, 'build.gradle').text = "apply plugin: no.velvovik.gradle.dockerplugin.SfDockerPlugin\n$skript"
        RUN.project(dir, props).velvovikDocker.toString()
    }

    @Test
    void 'standardverdier uten noe satt'() {
        def tekst = velvovikDocker('')
        // The expected url follows this process's DOCKER_HOST and falls back to the unix socket.
        // The assertion therefore holds whether or not DOCKER_HOST is set.
        assert tekst.contains("url: ${System.getenv('DOCKER_HOST') ?: 'unix:///var/run/docker.sock'}")
        // With neither name nor tag set, image shows placeholder text for both.
        assert tekst.contains('image: [image_navn ikke angitt:tag ikke angitt]')
        assert tekst.contains('registryCredentials.password: 0 tegn')
    }

    @Test
    void 'image foelger image_navn og tag satt etter pluginen, og -P-verdier fyller url og legitimasjon'() {
        // image_navn and tag are set only after the plugin is applied, so image must follow later
        // assignments. 'hemmelig' has 8 characters, hence '8 tegn'.
        def tekst = velvovikDocker("velvovikDocker { image_navn = 'app'; tag = '1.0' }",
                [dockerUrl: 'tcp://127.0.0.1:2375', dockerRegistryCredentialsUrl: 'http://registry.example',
                 dockerRegistryCredentialsUsername: 'admin', dockerRegistryCredentialsPassword: 'hemmelig',
                 dockerRegistryCredentialsEmail: 'admin@example.com'])
        ['image: [app:1.0]', 'url: tcp://127.0.0.1:2375', 'registryCredentials.url: http://registry.example',
         'registryCredentials.username: admin', 'registryCredentials.password: 8 tegn',
         'registryCredentials.email: admin@example.com'].each { assert tekst.contains(it) }
    }
}
