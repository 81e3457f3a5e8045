/* Stand-in for the web framework's renderer (not served by any registry): the scripts contributed to a page; a script with
 * a unique ID is kept once. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

import java.util.ArrayList;
import java.util.List;

public class DocumentContributions {

    private final List<JavaScriptDocumentContribution> contributions = new ArrayList<JavaScriptDocumentContribution>();

    public void addContribution(JavaScriptDocumentContribution contribution) {
        for (JavaScriptDocumentContribution existing : contributions) {
            if (contribution.getUniqueID() != null && contribution.getUniqueID().equals(existing.getUniqueID())) {
                return;
            }
        }
        contributions.add(contribution);
    }

    public void addContributions(List<JavaScriptDocumentContribution> contributions) {
        for (JavaScriptDocumentContribution contribution : contributions) {
            addContribution(contribution);
        }
    }

    public List<JavaScriptDocumentContribution> getContributions() {
        return contributions;
    }
}
