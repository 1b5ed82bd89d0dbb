// Stand-in for Minecraft 1.21.4's MatrixStack (intermediary class_4587): a stack of JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f(), new Matrix3f())); }

    /** translate(float) */
    public void method_46416(float x, float y, float z) { stack.peek().position.translate(x, y, z); }
    /** translate(double) */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }
    /** scale */
    public void method_22905(float x, float y, float z) {
        class_4665 e = stack.peek();
        e.position.scale(x, y, z);
        // For a uniform scale with a negative factor, such as (-1, -1, -1), the game also flips
        // the normal matrix by the signs, while this stub leaves it unchanged.
        if (x != y || y != z) e.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }
    /** multiply(Quaternionf) */
    public void method_22907(Quaternionf rotation) {
        class_4665 e = stack.peek();
        e.position.rotate(rotation);
        e.normal.rotate(rotation);
    }
    /** push */
    public void method_22903() {
        class_4665 e = stack.peek();
        stack.push(new class_4665(new Matrix4f(e.position), new Matrix3f(e.normal)));
    }
    /** pop */
    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }
    /** peek */
    public class_4665 method_23760() { return stack.peek(); }
    /** isEmpty */
    public boolean method_22911() { return stack.size() == 1; }

    /** MatrixStack.Entry */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) { this.position = position; this.normal = normal; }

        /** getPositionMatrix */
        public Matrix4f method_23761() { return position; }
        /** getNormalMatrix */
        public Matrix3f method_23762() { return normal; }
    }
}
