/* Stand-in for the web framework (not served by any registry): the host console. It reads request lines
 * from standard input, "<user|-> <stage>[:<event>] [query]", keeps one session per user for the whole run,
 * and prints what each request produced as one line of JSON. Reserved query parameters: _rest (the REST
 * action), _body (the JSON request body), _mode (component or template) and _lang (the language). */
package pt.bratevex.dif.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;

import javassist.util.proxy.ProxyFactory;
import pt.bratevex.dif.controller.interfaces.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.controller.interfaces.IDIFStartup;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

public class HostConsole {

    /** The value of an annotation's value() when it is one of the event handler annotations, else null. */
    private static String handlerName(Annotation annotation) {
        if (annotation instanceof OnAJAX) {
            return ((OnAJAX) annotation).value();
        } else if (annotation instanceof OnAJAXSubmit) {
            return ((OnAJAXSubmit) annotation).value();
        } else if (annotation instanceof OnSubmit) {
            return ((OnSubmit) annotation).value();
        }
        return null;
    }

    /** The stage class's method that handles the event with one of the given annotations, or null. */
    private static Method handler(Class<?> stageClass, String event, Class<?>... annotations) {
        for (Method method : stageClass.getDeclaredMethods()) {
            for (Class<?> annotation : annotations) {
                Annotation found = method.getAnnotation(annotation.asSubclass(Annotation.class));
                if (found != null && (event == null || handlerName(found).equalsIgnoreCase(event))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        HostConsole console = new HostConsole();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                System.out.println(console.request(line));
            }
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                parameters.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().setExclusionStrategies(new ExclusionStrategy() {

        public boolean shouldSkipClass(Class<?> type) {
            return type == byte[].class;
        }

        public boolean shouldSkipField(FieldAttributes field) {
            return false;
        }
    }).create();

    private final DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
    private final Map<String, ConsoleSession> sessions = new HashMap<String, ConsoleSession>();

    /** Starts the application: every registered start-up contribution runs. */
    public HostConsole() throws Exception {
        for (IDIFStartup startup : registry.getImplementations(IDIFStartup.class)) {
            startup.startup();
        }
    }

    /** The value of a parameter field from its text in the request. */
    private Object convert(Class<?> type, String value) throws Exception {
        if (type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (value == null || value.isEmpty()) {
            return null;
        } else if (type == Long.class) {
            return Long.valueOf(value);
        } else if (type == DocumentRepositoryEntry.class) {
            IDocumentRepositoryManager repository = registry.getImplementation(IDocumentRepositoryManager.class);
            if (value.matches("\\d+(:delete)?")) {
                DocumentRepositoryEntry document = repository.getDocument(Long.valueOf(value.split(":")[0]));
                document.setDeleteRequested(value.endsWith(":delete"));
                return document;
            }
            File file = new File(value);
            DocumentRepositoryEntry upload = new DocumentRepositoryEntry();
            upload.setFileName(file.getName());
            upload.setMimeType(Files.probeContentType(file.toPath()));
            upload.setBytes(Files.readAllBytes(file.toPath()));
            upload.setCreationDate(new Date());
            return upload;
        }
        return value;
    }

    /** The stage's messages: <StageClass>.properties beside the class, in the request's language. */
    private Map<String, String> messages(Class<?> stageClass, String language) {
        Map<String, String> messages = new HashMap<String, String>();
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(stageClass.getName(), new Locale(language));
            for (String key : bundle.keySet()) {
                messages.put(key, bundle.getString(key));
            }
        } catch (MissingResourceException e) {
            // A stage without messages gets none
        }
        return messages;
    }

    private ConsoleSession session(String user) throws Exception {
        if (!sessions.containsKey(user)) {
            IDIFUser difUser = null;
            if (!"-".equals(user)) {
                difUser = registry.getImplementation(IIdentityManager.class).getUser(user);
                if (difUser == null) {
                    throw new IllegalArgumentException("Unknown user '" + user + "'");
                }
            }
            sessions.put(user, new ConsoleSession(difUser));
        }
        return sessions.get(user);
    }

    /** Runs one request line and answers what it produced, as JSON. */
    public String request(String line) {
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        ConsoleContext context = null;
        try {
            String[] parts = line.trim().split("\\s+", 3);
            String[] target = parts[1].split(":", 2);
            IStage requested = registry.getImplementation(IDEMManager.class).getStage(target[0]);
            String event = target.length > 1 ? target[1] : null;
            boolean formSubmit = event != null && requested != null && handler(requested.getStageClass(), event, OnSubmit.class) != null;
            context = new ConsoleContext(session(parts[0]), target[0], event, event != null && !formSubmit, parseQuery(parts.length > 2 ? parts[2] : ""));
            run(context, output);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            output.put("error", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        if (context != null && context.getRedirect() != null) {
            output.put("redirect", context.getRedirect());
        }
        if (context != null && !context.getResultMessages().isEmpty()) {
            output.put("messages", context.getResultMessages());
        }
        if (context != null && context.isAjaxMode() == false) {
            output.put("results", context.getStageResults());
        }
        Object mails = MailPersistentPool.getPool().takeActions();
        output.put("mails", mails);
        return gson.toJson(output);
    }

    private void run(final ConsoleContext context, Map<String, Object> output) throws Exception {
        for (IDIFInterceptorBeforeDispatch interceptor : registry.getImplementations(IDIFInterceptorBeforeDispatch.class)) {
            interceptor.process(context);
        }
        final IStage stage = registry.getImplementation(IDEMManager.class).getStage(context.getStage());
        if (stage == null) {
            throw new IllegalArgumentException("Unknown stage '" + context.getStage() + "'");
        }
        Class<?> stageClass = stage.getStageClass();
        output.put("stage", stage.getID());
        final Map<String, String> messages = messages(stageClass, context.getLanguage());

        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(stageClass);
        factory.setInterfaces(new Class<?>[] {IStageInstance.class});
        factory.setFilter(method -> method.getDeclaringClass() == IStageInstance.class);
        Object instance = factory.create(new Class<?>[0], new Object[0], (self, method, proceed, args) -> "getID".equals(method.getName()) ? stage.getID() : messages);

        Method submit = context.getEvent() == null ? null : handler(stageClass, context.getEvent(), OnSubmit.class, OnAJAXSubmit.class);
        String submittedForm = submit == null ? null : context.getEvent();
        Map<String, String> parameters = new HashMap<String, String>();
        for (Map.Entry<String, String> parameter : context.getParameters().entrySet()) {
            parameters.put(parameter.getKey().toLowerCase(), parameter.getValue());
        }
        ParameterErrors errors = new ParameterErrors();
        for (Field field : stageClass.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(Context.class)) {
                field.set(instance, context);
            } else if (field.isAnnotationPresent(Inject.class)) {
                field.set(instance, registry.getImplementation(field.getType()));
            } else if (field.isAnnotationPresent(InjectMessages.class)) {
                field.set(instance, messages);
            } else if (field.isAnnotationPresent(InjectParameterErrors.class)) {
                field.set(instance, errors);
            } else if (field.isAnnotationPresent(Parameter.class)) {
                String value = parameters.get(field.getName().toLowerCase());
                field.set(instance, convert(field.getType(), value));
                Parameter definition = field.getAnnotation(Parameter.class);
                if (definition.linkToForm().isEmpty() || definition.linkToForm().equalsIgnoreCase(submittedForm)) {
                    for (String constraint : definition.constraints().split(",")) {
                        if ("required".equals(constraint) && (value == null || value.trim().isEmpty())) {
                            errors.addParameterError(field.getName(), "required");
                        } else if (constraint.startsWith("maxsize=") && value != null && value.length() > Integer.parseInt(constraint.substring(8))) {
                            errors.addParameterError(field.getName(), constraint);
                        }
                    }
                    Rule rule = field.getAnnotation(Rule.class);
                    if (rule != null && "dependent".equals(rule.ruleId()) && value != null && !value.isEmpty()) {
                        for (String dependent : rule.parameters().split(",")) {
                            String dependentValue = parameters.get(dependent.trim().toLowerCase());
                            if (dependentValue == null || dependentValue.isEmpty()) {
                                errors.addParameterError(field.getName(), "dependent:" + dependent.trim());
                            }
                        }
                    }
                }
            }
        }

        if (submit != null && submit.isAnnotationPresent(OnSubmit.class)) {
            submit.invoke(instance);
            if (context.getRedirect() != null) {
                return;
            }
        }
        Method execute = handler(stageClass, null, Execute.class);
        if (execute != null) {
            execute.invoke(instance);
            if (context.getRedirect() != null) {
                return;
            }
        }
        Method ajax = context.isAjaxMode() ? handler(stageClass, context.getEvent(), OnAJAX.class, OnAJAXSubmit.class) : null;
        if (ajax != null) {
            Object response = ajax.invoke(instance);
            output.put("response", response instanceof IJSONResponse ? ((IJSONResponse) response).getJSONContent(context) : response);
            return;
        }
        output.put("view", stageClass.getAnnotation(View.class).target());
        Map<String, Object> parameterValues = new LinkedHashMap<String, Object>();
        for (Field field : stageClass.getDeclaredFields()) {
            if (field.isAnnotationPresent(Parameter.class)) {
                field.setAccessible(true);
                parameterValues.put(field.getName(), field.get(instance));
            }
        }
        output.put("parameters", parameterValues);
        output.put("errors", errors.getErrors());
        for (Method method : stageClass.getDeclaredMethods()) {
            String name = method.getName().startsWith("get") ? method.getName().substring(3) : method.getName().startsWith("is") ? method.getName().substring(2) : "";
            if (Modifier.isPublic(method.getModifiers()) && method.getParameterTypes().length == 0 && !name.isEmpty() && method.getAnnotations().length == 0) {
                output.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method.invoke(instance));
            }
        }
    }
}
