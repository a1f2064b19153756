/*
 * Immutable bus event carrying a category name, an access flag and a token, all fixed at
 * construction and returned unchanged by their getters; nothing here checks or acts on them.
 */
package com.welnemex.application.chroma.datamodel.events;

public class CategoryPermissionRequest implements IEvent {
    private final String categoryName;
    private final boolean hasAccess;
    private final String token;

    public CategoryPermissionRequest(String categoryName, boolean hasAccess, String token) {
        super();
        this.categoryName = categoryName;
        this.hasAccess = hasAccess;
        this.token = token;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean hasAccess() {
        return hasAccess;
    }

    public String getToken() {
        return token;
    }
}
