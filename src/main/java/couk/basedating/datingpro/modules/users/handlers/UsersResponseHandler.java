/*
 * Callback base with empty methods: onSuccess overloads carry users, sections, fields, messages, a
 * confirm code, a total or a login flag, plus onNeedConfirm and onFailure with errors. Subclasses
 * override only the outcomes they expect.
 */
package couk.basedating.datingpro.modules.users.handlers;

import couk.basedating.application.fieldeditor.BaseField;
import couk.basedating.application.fieldeditor.Section;
import couk.basedating.datingpro.modules.users.models.User;

public class UsersResponseHandler {
    public void onSuccess() {}
    public void onSuccess(User user) {}
    public void onSuccess(User user, Section[] sections) {}
    public void onSuccess(String[] messages) {}
    public void onSuccess(String confirmCode, String[] messages) {}
    public void onSuccess(boolean login) {}
    public void onSuccess(User[] users) {}
    public void onSuccess(User[] users, int total) {}
    public void onSuccess(BaseField[] fields) {}
    public void onNeedConfirm() {}
    public void onFailure(String[] errors) {}
}
