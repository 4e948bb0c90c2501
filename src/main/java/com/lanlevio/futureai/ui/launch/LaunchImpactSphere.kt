/*
 * Holds a runtime shader that draws `uObject` as a glass sphere centred at `uGeometry.xy` with
 * radius `uGeometry.z`. Each pixel is normalised into the unit disk, rotated by `uPose.xy` and
 * bent by depth before sampling inside the `uSource` rectangle. A fixed highlight is added, grey
 * blends toward full colour as `uPhase.z` rises, and `uPhase.w` brightens the result.
 */
package com.lanlevio.futureai.ui.launch

/**
 * Pixels are visible only where the wobbled radius lies between `uPhase.y` and `uPhase.x`. On an
 * axis, where the wobble term is zero, take `uPhase.x` = 1.1 and `uPhase.y` = 0.5: a pixel at r =
 * 0.3 has a shell value of smoothstep(−.085, .085, −.2) = 0 and is hidden, while one at r = 0.7
 * shows fully. Raising `uPhase.y` therefore clears the glass from the centre outward. The glint
 * fades once that front passes about 0.92, and the output colour is clamped to the masked texel
 * alpha.
 */
internal const val GLASS_OBJECT = """
uniform shader uObject;
uniform float4 uSource;
uniform float3 uGeometry;
uniform float4 uPose;
uniform float4 uPhase;

half4 main(float2 pixel) {
    float2 p = (pixel - uGeometry.xy) / uGeometry.z;
    float radius2 = dot(p, p);
    float r = sqrt(radius2);
    float depth = max(0.0, 1.0 - radius2);
    // The thick interior bends the view of the suspended lens. The shell silhouette stays round.
    float2 q = float2(dot(p, uPose.xy), p.y * uPose.x - p.x * uPose.y);
    q += depth * (uPose.zw + .16 * float2(-q.y, q.x));
    half4 texel = uObject.eval(uSource.xy + (q * .5 + .5) * uSource.zw);

    float3 normal = float3(p, sqrt(depth));
    float3 reflected = reflect(float3(0,0,-1), normal);
    // A stationary elongated studio light marks the outer shell independently from the turning interior.
    float2 panel = reflected.xy - float2(-.54, -.59);
    float2 panelAxis = float2(.82 * panel.x - .57 * panel.y, .57 * panel.x + .82 * panel.y);
    float key = 1.0 - smoothstep(.12, 1.0, length(panelAxis * float2(2.15, 6.4)));
    key *= smoothstep(-.1, .32, reflected.z);
    float luma = dot(float3(texel.rgb), float3(.2126,.7152,.0722));
    float tint = smoothstep(0.0, .48, uPhase.z * 1.49 - (.49 + .26*p.x + .20*p.y));
    float3 color = mix(float3(luma), float3(texel.rgb), tint);
    color += float(texel.a) * key * .17 * mix(float3(1), float3(.74,.92,1), tint);
    color *= 1.0 + uPhase.w * .08;

    float edge = r + .055 * p.x * p.y;
    float solid = smoothstep(-.095, .095, uPhase.x - edge);
    float shell = smoothstep(-.085, .085, edge - uPhase.y);
    // A narrow glint travels with the release front only while it crosses the glass.
    float glint = (1.0 - smoothstep(.008, .11, abs(edge-uPhase.y))) *
        smoothstep(-.08,.04,uPhase.y) * (1.0-smoothstep(.92,1.13,uPhase.y));
    color += float(texel.a) * glint * float3(.21,.27,.36);
    float mask = solid * shell * (1.0 - smoothstep(.996, 1.0, r));
    return half4(half3(clamp(color, 0.0, float(texel.a)) * mask), half(float(texel.a) * mask));
}
"""
