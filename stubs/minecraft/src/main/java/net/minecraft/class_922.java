// Stand-in for Minecraft 1.21.4's LivingEntityRenderer (intermediary class_922): model, features, render state.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;                                           // model
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>(); // features

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
    }

    @Override public M method_4038() { return field_4737; }

    /** addFeature (Fabric reaches it through an accessor in the game; public here). */
    public final boolean method_4046(class_3887<S, M> feature) { return field_4738.add(feature); }

    /** The features added, in order. */
    public List<class_3887<S, M>> features() { return field_4738; }

    /** updateRenderState */
    public void method_62355(T entity, S state, float tickDelta) {
        state.field_53460 = entity.field_6235 > 0;
        state.field_53337 = method_4055(entity, 0.0) ? entity.method_5476() : null;
    }

    /** getMixColor */
    protected int method_62484(S state) { return -1; }

    /** render: the model is not drawn; its mix colour, the features and the name tag are recorded. */
    public void method_4054(S state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        List<String> drawn = class_310.method_1551().field_1769.drawn;
        drawn.add("  colour #" + Integer.toHexString(method_62484(state)));
        for (class_3887<S, M> feature : field_4738) feature.method_4199(matrices, vertexConsumers, light, state, 0.0F, 0.0F);
        if (state.field_53337 != null) drawn.add("  name tag " + state.field_53337.getString());
    }

    /** hasLabel: every entity but the one the camera is in. */
    protected boolean method_4055(T entity, double squaredDistanceToCamera) {
        return entity != class_310.method_1551().field_1724;
    }
}
