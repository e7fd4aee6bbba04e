/*
 * Checks that java.util.ServiceLoader finds a provider for each of the four mindstack service
 * interfaces and that the first one returned is the matching implementation here.
 */
package kd.ai.gai.mindstack;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ServiceLoader;

import kd.ai.mindstack.service.AuthService;
import kd.ai.mindstack.service.ModelService;
import kd.ai.mindstack.service.PromptService;
import kd.ai.mindstack.service.ToolService;
import org.junit.jupiter.api.Test;

class ServiceLoadingTest {

    @Test
    void hostFindsEachService() {
        // iterator().next() takes only the first provider and throws NoSuchElementException when
        // none is registered.
        assertInstanceOf(AuthServiceImpl.class, ServiceLoader.load(AuthService.class).iterator().next());
        assertInstanceOf(ModelServiceImpl.class, ServiceLoader.load(ModelService.class).iterator().next());
        assertInstanceOf(PromptServiceImpl.class, ServiceLoader.load(PromptService.class).iterator().next());
        assertInstanceOf(ToolServiceImpl.class, ServiceLoader.load(ToolService.class).iterator().next());
    }
}
