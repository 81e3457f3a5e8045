/* Stand-in for the web framework (not served by any registry): the registry of stages: the classes listed in every
 * META-INF/services/pt.bratevex.dif.dem.annotations.entities.StageDefinition resource, and the framework's home stage. */
package pt.bratevex.dif.dem.managers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.console.HomeStage;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.interfaces.IService;
import pt.bratevex.dif.dem.interfaces.IStage;

public class DEMManagerImpl implements IDEMManager {

    private final Map<String, IStage> stages = new HashMap<String, IStage>();

    public DEMManagerImpl() throws IOException, ClassNotFoundException {
        Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/services/" + StageDefinition.class.getName());
        while (resources.hasMoreElements()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        register(Class.forName(line.trim()));
                    }
                }
            }
        }
        register(HomeStage.class);
    }

    private void register(final Class<?> stageClass) {
        final StageDefinition definition = stageClass.getAnnotation(StageDefinition.class);
        stages.put(definition.id().toLowerCase(), new IStage() {

            public String getID() {
                return definition.id();
            }

            public IService getService() {
                return definition::service;
            }

            public Class<?> getStageClass() {
                return stageClass;
            }
        });
    }

    public IStage getStage(String stageID) {
        return stageID == null ? null : stages.get(stageID.toLowerCase());
    }
}
