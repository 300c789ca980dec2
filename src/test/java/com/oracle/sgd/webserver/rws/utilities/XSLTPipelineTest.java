/*
 * Runs the WebtopSessionListAttributeInjector stylesheet through an XSLTPipeline over a small
 * fixed response. Each stage is one transformation of the same template, with its own element
 * type, attribute name and default value. The tests check that only missing attributes are added,
 * that stages apply in the order they were added, and how the pipeline fails when used wrongly.
 */
package com.oracle.sgd.webserver.rws.utilities;

import static org.junit.Assert.assertEquals;

import com.oracle.sgd.webserver.rws.resources.WebtopSession;

import java.io.ByteArrayInputStream;
import java.util.AbstractMap;
import java.util.Map;

import org.junit.Test;

public class XSLTPipelineTest {

    /**
     * The group element already has "kept". The other element has a different name, so any stage
     * aimed at group must leave it alone.
     */
    private static final String RESPONSE = "<r><group><attr name=\"kept\">mine</attr></group><other/></r>";

    /**
     * One named stylesheet parameter for addTransformation.
     */
    private static Map.Entry<String, Object> param(String name, Object value) {
        return new AbstractMap.SimpleEntry<String, Object>(name, value);
    }

    // Each stage adds attr "name" holding "value" to every element named by type that lacks it
    private static String inject(String[]... stages) throws Exception {
        XSLTPipeline pipeline = new XSLTPipeline(true);
        // addTemplate returns an index; every stage reuses that one template with its own
        // parameters.
        int template = pipeline.addTemplate(WebtopSession.class.getResourceAsStream("WebtopSessionListAttributeInjector.xsl"));
        for (String[] stage : stages) {
            pipeline.addTransformation(template, param("attributeType", stage[0]),
                                       param("attributeName", stage[1]), param("defaultValue", stage[2]));
        }
        String output = new String(pipeline.applyTransformations(new ByteArrayInputStream(RESPONSE.getBytes())), "UTF-8");
        // Cuts off anything written before the root element, so the comparison ignores any
        // prologue.
        return output.substring(output.indexOf("<r>"));
    }

    @Test
    public void injectorAddsOnlyMissingAttributesOfItsType() throws Exception {
        // The second stage targets "kept", which already exists, so its value stays "mine" and
        // only "added" is new.
        assertEquals("<r><group><attr name=\"kept\">mine</attr><attr name=\"added\">n/a</attr></group><other/></r>",
                     inject(new String[]{"group", "added", "n/a"}, new String[]{"group", "kept", "n/a"}));
    }

    @Test
    public void stagesRunInTheOrderAdded() throws Exception {
        String[] first = {"group", "added", "first"};
        String[] second = {"group", "added", "second"};
        // The first stage adds "added", so the later stage finds it already there and its value is
        // not used.
        assertEquals("<r><group><attr name=\"kept\">mine</attr><attr name=\"added\">first</attr></group><other/></r>",
                     inject(first, second));
        assertEquals("<r><group><attr name=\"kept\">mine</attr><attr name=\"added\">second</attr></group><other/></r>",
                     inject(second, first));
    }

    @Test(expected = IllegalStateException.class)
    public void applyingNoStageFails() throws Exception {
        // Applying a pipeline that has no stages throws IllegalStateException.
        new XSLTPipeline(true).applyTransformations(new ByteArrayInputStream(RESPONSE.getBytes()));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void unknownTemplateIndexFails() throws Exception {
        // Index 0 fails because no template has been added yet.
        new XSLTPipeline(true).addTransformation(0);
    }
}
