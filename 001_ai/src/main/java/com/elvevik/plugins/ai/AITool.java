/*
 * Groups one or more function declarations offered to the model as a single tool;
 * AI.addAutomaticFunctions pairs these tools with local functions matched by name.
 */
package com.elvevik.plugins.ai;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AITool {

    private final List<AIFunction> functions;

    private AITool(List<AIFunction> functions) {
        // The list is wrapped, not copied, so later changes to a list passed to of(List) show
        // through getFunctions.
        this.functions = Collections.unmodifiableList(functions);
    }

    public static AITool of(AIFunction... functions) {
        return new AITool(Arrays.asList(functions));
    }

    public static AITool of(List<AIFunction> functions) {
        return new AITool(functions);
    }

    public List<AIFunction> getFunctions() {
        return functions;
    }




}
