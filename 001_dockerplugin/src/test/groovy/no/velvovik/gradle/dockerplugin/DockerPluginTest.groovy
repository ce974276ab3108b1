/*
 * Checks that DockerPlugin's velvovikDocker block reports the values a build script sets. Each
 * test writes build.gradle into a fresh temporary folder and builds a project for it through
 * Run.groovy's project method. It then reads the extension's toString text, where the password
 * shows only as its length.
 */
package no.velvovik.gradle.dockerplugin

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DockerPluginTest {
    /**
     * Parsed once for the class. The relative path only resolves when tests run with the module
     * folder as working directory.
     */
    static final Script RUN = new GroovyShell().parse(new File('../example/Run.groovy'))

    @TempDir
    File dir

    /**
     * blokk is placed inside velvovikDocker { } after the apply line, so it can be plain
     * assignments to the extension's properties.
     */
    String velvovikDocker(String blokk) {
        new File(dir, 'build.gradle').text = "apply plugin: no.velvovik.gradle.dockerplugin.DockerPlugin\nvelvovikDocker { $blokk }"
        RUN.project(dir).velvovikDocker.toString()
    }

    @Test
    void 'velvovikDocker viser verdiene byggeskriptet setter'() {
        def tekst = velvovikDocker('''
            image_navn = 'example/app'; tag = 'latest'; url = 'https://127.0.0.1:2376'
            certPath = file('certs'); apiVersion = '1.23'; classpath = files('lib.jar')
            registryCredentials { url = 'http://registry.example:5000'; username = 'admin'; password = 'pw'; email = 'admin@example.com' }''')
        ['image_navn: example/app', 'tag: latest', 'url: https://127.0.0.1:2376', "certPath: ${new File(dir, 'certs')}",
         'apiVersion: 1.23', 'registryCredentials.url: http://registry.example:5000', 'registryCredentials.username: admin',
         'registryCredentials.password: 2 tegn', 'registryCredentials.email: admin@example.com'].each { assert tekst.contains(it) }
        // 'pw' has two characters, so it must appear as '2 tegn' and never in clear.
        assert !tekst.contains('password: pw')
        // The classpath is checked on the extension's object itself, as a set of files resolved
        // against the project folder.
        assert RUN.project(dir).velvovikDocker.classpath.files == [new File(dir, 'lib.jar')] as Set
    }

    @Test
    void 'uten registryCredentials-blokk er legitimasjonen null'() {
        def tekst = velvovikDocker("image_navn = 'app'")
        ['url', 'username', 'email'].each { assert tekst.contains("registryCredentials.$it: null") }
        // Without the block the password still prints as a count, 0 tegn, while url, username and
        // email print null.
        assert tekst.contains('registryCredentials.password: 0 tegn')
    }
}
