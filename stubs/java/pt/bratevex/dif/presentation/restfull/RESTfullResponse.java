/* Stand-in for the web framework's renderer (not served by any registry): the answer to a REST action. */
package pt.bratevex.dif.presentation.restfull;

public class RESTfullResponse<T> {

    private final T data;
    private final String message;
    private final Boolean success;

    public RESTfullResponse(Boolean success, T data) {
        this(null, success, data);
    }

    public RESTfullResponse(String message, Boolean success, T data) {
        this.message = message;
        this.success = success;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getSuccess() {
        return success;
    }
}
