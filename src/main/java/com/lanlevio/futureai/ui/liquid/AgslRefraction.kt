/*
 * Holds two AGSL runtime-shader sources as string constants. Both resample the uContent child
 * shader at shifted coordinates to mimic glass refraction. The first reads edge distance from a
 * uDistance child shader and reacts to a pointer and pressure. The legacy one computes the
 * distance to the rectangle edges from uSize alone.
 */
package com.lanlevio.futureai.ui.liquid

/**
 * Edge is 1 minus uDistance's red value. Central differences give an outward slope, and a pointer
 * bulge within max(70, 2.5 × uBand) pixels reduces it. Refraction with eta 0.69 sets the offset.
 * Red and blue are sampled 5% of the offset apart for fringing, and the highlight is raised to the
 * eighth power.
 */
internal const val AGSL_REFRACTION = """
uniform shader uContent;
uniform float2 uSize;
uniform float uBand;
uniform float uStrength;
uniform float2 uOrigin;
uniform shader uDistance;
uniform float2 uPointer;
uniform float uPressure;
half4 main(float2 fragCoord) {
    float2 local = fragCoord - uOrigin;
    float2 p = local - uSize * 0.5;
    float band = min(uBand, min(uSize.x, uSize.y) * 0.42);
    float distance = float(uDistance.eval(fragCoord).r);
    float edge = clamp(1.0 - distance, 0.0, 1.0);
    float2 gradient = float2(
        float(uDistance.eval(fragCoord + float2(1.0, 0.0)).r) - float(uDistance.eval(fragCoord - float2(1.0, 0.0)).r),
        float(uDistance.eval(fragCoord + float2(0.0, 1.0)).r) - float(uDistance.eval(fragCoord - float2(0.0, 1.0)).r));
    float2 outward = -gradient / max(length(gradient), 0.001);
    float2 touch = (local - uPointer * uSize) / max(70.0, uBand * 2.5);
    float influence = clamp(1.0 - dot(touch, touch), 0.0, 1.0);
    float2 slope = outward * edge * edge * 1.65 - touch * influence * uPressure * 0.28;
    float3 normal = normalize(float3(slope, 1.0));
    float eta = 0.69;
    float cosine = normal.z;
    float k = 1.0 - eta * eta * (1.0 - cosine * cosine);
    float3 ray = float3(0.0, 0.0, -eta) + (eta * cosine - sqrt(k)) * normal;
    float thickness = uBand * (0.38 + uStrength * 0.45) * (1.0 + uPressure * 0.08);
    float2 offset = ray.xy / max(0.18, -ray.z) * thickness;
    float2 bent = fragCoord + offset;
    half4 color = uContent.eval(bent);
    color.r = uContent.eval(bent + offset * 0.05).r;
    color.b = uContent.eval(bent - offset * 0.05).b;
    float3 light = normalize(float3(-0.52 + uPointer.x * 0.28, -0.65 + uPointer.y * 0.25, 0.72));
    float highlight = clamp(dot(normal, light), 0.0, 1.0);
    highlight *= highlight; highlight *= highlight; highlight *= highlight;
    float grazing = 1.0 - normal.z;
    float fresnel = grazing * grazing * grazing;
    // Keep a narrow grazing reflection. A broad, bright band looks like a
    // molded bevel; the wider displacement still supplies the liquid lens.
    float rim = smoothstep(0.80, 1.0, edge);
    color.rgb += half3(rim * (highlight * 0.24 + fresnel * 0.08));
    color.rgb *= half(1.0 - edge * (1.0 - edge) * 0.06);
    return color;
}
"""

/**
 * t runs from 0 at uBand pixels inside the nearest edge to 1 at the edge, and the sample moves
 * outward from the centre by t² × uBand × uStrength. For example, t 0.5 moves it by a quarter of
 * that product.
 */
internal const val AGSL_LEGACY_REFRACTION = """
uniform shader uContent;
uniform float2 uSize;
uniform float uBand;
uniform float uStrength;
half4 main(float2 p) {
    float d = min(min(p.x, p.y), min(uSize.x - p.x, uSize.y - p.y));
    float t = clamp(1.0 - d / max(1.0, uBand), 0.0, 1.0);
    float2 v = p - uSize * 0.5;
    float2 dir = v / max(0.5, length(v));
    return uContent.eval(p + dir * t * t * uBand * uStrength);
}
"""
