/*
 * Extends the Docker plugin's extension with an image name, a tag and a derived image set. It also
 * rewires the daemon URL and registry credential defaults so each comes from a Gradle property
 * first, then an environment variable. All values are lazy providers resolved only when read, so a
 * build script may set image_navn and tag after construction and the image convention still sees
 * them.
 */
package no.velvovik.gradle.dockerplugin

import com.bmuschko.gradle.docker.DockerExtension
import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.provider.SetProperty

class SfDockerExtension extends DockerExtension {
    // nye verdier
    final Property<String> image_navn
    final Property<String> tag
    final SetProperty<String> image
    private final ProviderFactory providers

    @Inject
    SfDockerExtension(ObjectFactory objects, ProviderFactory providers) {
        super(objects)
        this.providers = providers
        
        image_navn = objects.property(String)
        tag = objects.property(String)
        // The convention is computed on read, e.g. name "app" and tag "1.0" give ["app:1.0"]. An
        // unset part is replaced by its fallback text, and setting image explicitly replaces the
        // whole set.
        image = objects.setProperty(String).convention(providers.provider {
            [ "${image_navn.getOrElse('image_navn ikke angitt')}:${tag.getOrElse('tag ikke angitt')}".toString() ].toSet()
        })

        // Overstyrer standardverdiene docker-pluginen setter (url og registryCredentials.url settes der, ikke som convention). Henter først fra Gradle property, deretter fra miljøvariabel
        url.set(extensionVerdiFraProjectPropertyEllerEnv('dockerUrl', 'DOCKER_HOST').orElse('unix:///var/run/docker.sock'))
        // The credential fields get no final fallback, so each stays absent when neither source is
        // set.
        registryCredentials.url.set(extensionVerdiFraProjectPropertyEllerEnv('dockerRegistryCredentialsUrl', 'DOCKER_REGISTRYCREDENTIALS_URL'))
        registryCredentials.username.convention(extensionVerdiFraProjectPropertyEllerEnv('dockerRegistryCredentialsUsername', 'DOCKER_REGISTRYCREDENTIALS_USERNAME'))
        registryCredentials.password.convention(extensionVerdiFraProjectPropertyEllerEnv('dockerRegistryCredentialsPassword', 'DOCKER_REGISTRYCREDENTIALS_PASSWORD'))
        registryCredentials.email.convention(extensionVerdiFraProjectPropertyEllerEnv('dockerRegistryCredentialsEmail', 'DOCKER_REGISTRYCREDENTIALS_EMAIL'))
    }

    /**
     * When both sources are present, the Gradle property wins.
     */
    private Provider<String> extensionVerdiFraProjectPropertyEllerEnv(String propertynavn, String envNavn) {
        return providers.gradleProperty(propertynavn).orElse(providers.environmentVariable(envNavn))
    }

    @Override
    public String toString() {
         // Reading each provider here forces its resolution, and the password is shown only as a
         // length, 0 when unset.
         return """ 
    image_navn: ${image_navn.getOrNull()}
    tag: ${tag.getOrNull()}
    image: ${image.getOrNull()}
    
    url: ${url.getOrNull()}
    certPath: ${certPath.getOrNull()}
    apiVersion: ${apiVersion.getOrNull()}
    
    registryCredentials.url: ${registryCredentials?.url.getOrNull()}
    registryCredentials.username: ${registryCredentials?.username.getOrNull()}
    registryCredentials.password: ${registryCredentials?.password?.getOrElse('').length()} tegn
    registryCredentials.email: ${registryCredentials?.email.getOrNull()}
"""
    }
}
