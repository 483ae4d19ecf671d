package cn.lorrovel.fastvolley.custom;

/**
 * Answer whose data field holds a single value or object.
 */
public class GenericObjectResult<T> extends GenericResult {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
