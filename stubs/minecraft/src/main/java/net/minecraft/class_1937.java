// Stand-in for Minecraft 1.21.4's World (intermediary class_1937): weather gradients and time of day.
package net.minecraft;

public abstract class class_1937 {
    private float rainGradient, lastRainGradient, thunderGradient, lastThunderGradient;

    /** getLevelProperties */
    public abstract class_5217 method_8401();
    /** getTimeOfDay */
    public long method_8532() { return method_8401().method_217(); }

    /** setRainGradient */
    public void method_8519(float gradient) {
        float f = Math.max(0.0F, Math.min(1.0F, gradient));
        lastRainGradient = f;
        rainGradient = f;
    }
    /** setThunderGradient */
    public void method_8496(float gradient) {
        float f = Math.max(0.0F, Math.min(1.0F, gradient));
        lastThunderGradient = f;
        thunderGradient = f;
    }
    /** getRainGradient */
    public float method_8430(float delta) { return lastRainGradient + delta * (rainGradient - lastRainGradient); }
    /** getThunderGradient */
    public float method_8478(float delta) {
        return (lastThunderGradient + delta * (thunderGradient - lastThunderGradient)) * method_8430(delta);
    }
    /** isRaining */
    public boolean method_8419() { return method_8430(1.0F) > 0.2F; }
    /** isThundering */
    public boolean method_8546() { return method_8478(1.0F) > 0.9F; }
}
