#version 150

uniform sampler2D DiffuseSampler;
uniform float Radius;

in vec2 texCoord;
in vec2 sampleStep;

out vec4 fragColor;

// Averages the 2 * Radius + 1 texels along the pass's direction.
void main() {
    vec4 total = vec4(0.0);
    float count = 0.0;
    for (float r = -Radius; r <= Radius; r += 1.0) {
        total += texture(DiffuseSampler, texCoord + sampleStep * r);
        count += 1.0;
    }
    fragColor = vec4(total.rgb / count, 1.0);
}
