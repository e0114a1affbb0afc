/*
 * Click callback whose two no-op handlers subclasses override selectively.
 */
package couk.basedating.datingpro.modules.users.handlers;

import couk.basedating.application.fieldeditor.Section;

public class OnSectionClickListener {
    public void onClick(Section section) {}

    public void onClick() {}
}
