/*
 * Replaces the vanilla rendering of one specific item whenever its custom data carries a
 * "broadcast_text" entry, drawing it as a double-sided textured sheet with formatted text and an
 * optional cached image on top. The injected handler reads the tags, asks BroadcastTextLayout for
 * textures, colours, block positions and wrapped lines, then applies a per-mode transform to the
 * matrix stack. It draws the background quad, then the image, then each text block through
 * drawTextBlock, which layers shadow and text copies via drawText and stripMCFormatting. Every
 * matrix push is paired with a pop, and cancelling the callback stops the vanilla item model from
 * also being drawn.
 */
package ignis.broadcast.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.broadcast.VotiveBroadcastClientMod;
import ignis.broadcast.render.BroadcastTextLayout;

import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5251;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-only mixin into the item renderer; it declares no fields of its own beyond the shared
 * formatting pattern, so all state lives in locals of one render call.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
public abstract class ItemRendererMixin {

	/**
	 * Matches one two-character section-sign code: a hex colour digit or one of k–o or r, in
	 * either case, e.g. "§a" or "§L".
	 */
	private static final Pattern MC_FORMAT = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

	/**
	 * Runs at the very start of renderItem and is cancellable, so it can take over the whole draw
	 * for matching stacks.
	 */
	@Inject(
			method = "renderItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IILnet/minecraft/client/render/model/BakedModel;)V",
			at = @At("HEAD"),
			cancellable = true
	)
	private void renderBroadcastItem(class_1799 stack, class_811 renderMode, boolean leftHanded,
										class_4587 matrices, class_4597 vertexConsumers,
										int light, int overlay, class_1087 model,
										CallbackInfo ci) {
		// Any other item returns without cancelling, leaving vanilla rendering untouched.
		if (!stack.method_31574(class_1802.field_8407)) return;

		class_9279 customData = stack.method_57824(class_9334.field_49628);
		// Stacks of the right item but without a "broadcast_text" entry also fall through to
		// vanilla rendering.
		if (customData == null || !customData.method_57450("broadcast_text")) return;

		// ---- data ----
		class_2487 nbt = customData.method_57461();
		String text = nbt.method_10558("broadcast_text");
		String btype = nbt.method_10558("broadcast_type");
		// A missing or empty type falls back to "red" before it reaches the layout.
		if (btype.isEmpty()) btype = "red";

		// -1 is passed to the layout when the "max_lines" tag is absent.
		int maxLinesOverride = nbt.method_10545("max_lines") ? nbt.method_10550("max_lines") : -1;

		class_327 textRenderer =
				class_310.method_1551().field_1772;

		// ---- layout ----
		BroadcastTextLayout layout =
				BroadcastTextLayout.get(text, btype, maxLinesOverride, textRenderer);

		class_2960 texture = layout.texture;
		int capColor = layout.capColor;
		int[] maxLines = layout.maxLines;
		int[] lineHeights = layout.lineHeights;
		float[] startXs = layout.startXs;
		float[] startYs = layout.startYs;
		List<List<String>> blockLines = layout.blockLines;
		int blocksToRender = layout.blocksToRender;

		// ---- Transform modelu ----
		matrices.method_22903();

		// Translations below are in sixteenths of a block (divided by 16 when applied), rotations
		// are in degrees and scales are unitless; the defaults give an identity transform for
		// unlisted modes.
		float tx = 0, ty = 0, tz = 0;
		float rx = 0, ry = 0, rz = 0;
		float sx = 1, sy = 1, sz = 1;

		// These first two branches are the same modes that later turn off depth writes; they
		// differ only by the 180° Y turn.
		if (renderMode == class_811.field_4322) {
			ty = 7.5f; sz = 1.5f; sy = 1.5f; sx = 1.5f;
		} else if (renderMode == class_811.field_4321) {
			ty = 7.5f; ry = 180; sz = 1.5f; sy = 1.5f; sx = 1.5f;
		} else if (renderMode == class_811.field_4320) {
			ty = 3.5f; tz = -0.05f;
		} else if (renderMode == class_811.field_4323) {
			ty = 2.0f; tz = -0.05f; ry = 180;
		} else if (renderMode == class_811.field_4316) {
			ry = 180; sz = 2.5f; sy = 2.5f; sx = 2.5f;
		} else if (renderMode == class_811.field_4317) {
			sz = 1.5f; sy = 1.5f; sx = 1.5f;
		} else if (renderMode == class_811.field_4318) {
			ty = 5;
		} else if (renderMode == class_811.field_4319) {
			tz = -0.25f; ry = 180; sz = 3.5f; sy = 3.5f; sx = 3.5f;
			// Only this last mode consults shortType, lifting the sheet 5/16 of a block when it is
			// set.
			if (layout.shortType) ty = 5.0f;
		}

		// Order matters: translate, then rotate X, Y, Z, then scale, so the scale does not stretch
		// the translation.
		matrices.method_46416(tx / 16f, ty / 16f, tz / 16f);
		matrices.method_22907(new Quaternionf().rotateX((float) Math.toRadians(rx)));
		matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(ry)));
		matrices.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(rz)));
		matrices.method_22905(sx, sy, sz);

		// ---- Texture quad ----
		class_1921 renderLayer = class_1921.method_23689(texture);
		class_4588 consumer = vertexConsumers.getBuffer(renderLayer);

		// Two quads a hair apart with opposite normals and reversed winding make the sheet visible
		// from both sides without the faces fighting for depth.
		float z = 0.00001f;
		vertex(consumer, matrices, -0.5f, -0.5f, -z, 0, 1, light, overlay, 0, 1, 0);
		vertex(consumer, matrices,  0.5f, -0.5f, -z, 1, 1, light, overlay, 0, 1, 0);
		vertex(consumer, matrices,  0.5f,  0.5f, -z, 1, 0, light, overlay, 0, 1, 0);
		vertex(consumer, matrices, -0.5f,  0.5f, -z, 0, 0, light, overlay, 0, 1, 0);

		vertex(consumer, matrices, -0.5f,  0.5f,  z, 0, 0, light, overlay, 0, -1, 0);
		vertex(consumer, matrices,  0.5f,  0.5f,  z, 1, 0, light, overlay, 0, -1, 0);
		vertex(consumer, matrices,  0.5f, -0.5f,  z, 1, 1, light, overlay, 0, -1, 0);
		vertex(consumer, matrices, -0.5f, -0.5f,  z, 0, 1, light, overlay, 0, -1, 0);

		// ---- Text rendering ----
		float textScale = 0.002f;

		// The main text colour is black; shadows use a separate fixed colour, and the drop cap
		// uses capColor from the layout.
		int color = 0x000000;
		int shadowColor = 0xB9B19E;

		// Parametry przesunięć z layoutu
		float firstLetterScale = layout.firstLetterScale;
		float firstLetterXOffset = layout.firstLetterXOffset;
		float firstLetterYOffset = layout.firstLetterYOffset;
		float shadowOffsetX = 1.0f;
		float shadowOffsetY = 1.0f;
		float shadowZOffset = layout.shadowZOffset;
		float boldOffset = 1.0f;
		float boldZOffset = layout.boldZOffset;
		float restTextScale = layout.restTextScale;
		float restXOffset = layout.restXOffset;
		float restYOffset = layout.restYOffset;
		float maxTextWidth = 150.0f;
		boolean centerText = layout.centerText;

		// The flag records whether depth writes were turned off, so the outer finally restores
		// them only in that case and even if drawing throws.
		boolean depthMaskDisabled = false;
		// Wyłączamy DepthMask tylko w widoku pierwszoosobowym (lewa/prawa ręka)
		if (renderMode == class_811.field_4322 || renderMode == class_811.field_4321) {
			RenderSystem.depthMask(false);
			depthMaskDisabled = true;
		}
		try {
			// Inner push so the text scale can be undone by the matching pop in the finally before
			// the outer pop.
			matrices.method_22903();
			try {
				// Moves text slightly in front of the front quad, then scales down by 0.002 with Y
				// negated so font coordinates (Y growing downward) map onto the sheet upright.
				matrices.method_22904(0.0, 0.0, -z + 0.001);
				matrices.method_22905(textScale, -textScale, textScale);

				// Render image first (under text, so text draws on top)
				if (layout.wanted && nbt.method_10545("broadcast_image")) {
					String imageRef = nbt.method_10558("broadcast_image");

					boolean isSkin = imageRef.startsWith("https://skins.server.example/SKIN/STORAGE/");
					class_2960 imageId = null;

					if (!isSkin) {
						// The image cache is only consulted when the client mod instance exists;
						// otherwise no image is drawn.
						imageId = VotiveBroadcastClientMod.getInstance() != null
								? VotiveBroadcastClientMod.getInstance().getImageCache().get(imageRef)
								: null;
					}

					if (imageId != null) {
						try {
							// Image position
							float imgX = -59f;
							float imgY = -70f;
							float imgWidth = 129f;
							float imgHeight = 129f;

							class_1921 imgLayer = class_1921.method_23689(imageId);
							class_4588 imgConsumer = vertexConsumers.getBuffer(imgLayer);

							if (isSkin) {
								// Skin: front (UV 8/64..16/64) + hat (UV 40/64..48/64)
								float minU_base = 8f / 64f;
								float maxU_base = 16f / 64f;
								float minV = 8f / 64f;
								float maxV = 16f / 64f;

								// front
								vertex(imgConsumer, matrices, imgX, imgY + imgHeight, 0.001f,
										minU_base, maxV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY + imgHeight, 0.0001f,
										maxU_base, maxV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY, 0.001f,
										maxU_base, minV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX, imgY, 0.001f,
										minU_base, minV, light, overlay, 0, -1, 0);

								// hat (40/64..48/64)
								float minU_hat = 40f / 64f;
								float maxU_hat = 48f / 64f;
								vertex(imgConsumer, matrices, imgX, imgY + imgHeight, 0.002f,
										minU_hat, maxV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY + imgHeight, 0.002f,
										maxU_hat, maxV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY, 0.002f,
										maxU_hat, minV, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX, imgY, 0.002f,
										minU_hat, minV, light, overlay, 0, -1, 0);
							} else {
								// Normal image: UV 0,0 to 1,1
								vertex(imgConsumer, matrices, imgX, imgY + imgHeight, 0.001f,
										0, 1, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY + imgHeight, 0.001f,
										1, 1, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX + imgWidth, imgY, 0.001f,
										1, 0, light, overlay, 0, -1, 0);
								vertex(imgConsumer, matrices, imgX, imgY, 0.001f,
										0, 0, light, overlay, 0, -1, 0);
							}
						} catch (Exception e) {
							// Continue without image
						}
					}
				}

				for (int b = 0; b < blocksToRender; b++) {
					// Drop-cap dla pierwszego bloku; bez "wanted" także dla kolejnych, gdy tekst jest podzielony
					boolean useDropCap = layout.wanted ? (b == 0) : (layout.partsLength > 1 || b == 0);
					List<String> lines = blockLines.get(b);
					drawTextBlock(lines, startXs[b], startYs[b], maxLines[b], lineHeights[b],
							textRenderer,
							matrices,
							vertexConsumers,
							color, shadowColor, capColor,
							shadowOffsetX, shadowOffsetY,
							light, firstLetterScale, firstLetterXOffset, firstLetterYOffset,
							shadowZOffset, boldOffset, boldZOffset, useDropCap,
							b == 0 ? restTextScale : 1.0f,
							b == 0 ? restXOffset : 0f,
							b == 0 ? restYOffset : 0f,
							maxTextWidth,
							centerText);
				}
			} finally {
				matrices.method_22909();
			}
		} finally {
			// Przywracamy DepthMask tylko jeśli go wyłączyliśmy
			if (depthMaskDisabled) {
				RenderSystem.depthMask(true);
			}
		}

		// Pops the model transform pushed before the quad; cancelling then skips vanilla rendering
		// for this stack.
		matrices.method_22909();
		ci.cancel();
	}

	// ---------- helpers ----------

	private void drawTextBlock(List<String> lines, float startX, float startY,
							int maxLines, int lineHeight,
							class_327 textRenderer,
							class_4587 matrices,
							class_4597 vertexConsumers,
							int color, int shadowColor, int capColor,
							float shadowOffsetX, float shadowOffsetY,
							int light, float firstLetterScale,
							float firstLetterXOffset, float firstLetterYOffset,
							float shadowZOffset, float boldOffset, float boldZOffset,
							boolean useDropCap,
							float restTextScale, float restXOffset, float restYOffset,
							float maxTextWidth, boolean centerText) {

		// Draws at most maxLines lines; an empty line is skipped but still uses its slot, since y
		// is derived from the index i.
		for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
			String line = lines.get(i);
			if (line.isEmpty()) continue;

			float y = startY + i * lineHeight;
			float x = startX;

			if (i == 0 && useDropCap) {
				// Pierwsza litera z drop capem
				// Leading § codes are not the cap: the cap is the first drawn letter, and the codes
				// stay with the rest so its colour holds.
				int lead = 0;
				while (lead + 2 < line.length() && MC_FORMAT.matcher(line.substring(lead, lead + 2)).matches()) lead += 2;
				String firstChar = line.substring(lead, lead + 1);
				// Shadow copies are stripped of codes so inline colours cannot override the shadow
				// colour.
				String shadowFirstChar = stripMCFormatting(firstChar);

				class_2561 firstText = class_2561.method_43470(firstChar)
						.method_27694(style -> style.method_27703(class_5251.method_27717(capColor)));
				class_2561 firstShadow = class_2561.method_43470(shadowFirstChar)
						.method_27694(style -> style.method_27703(class_5251.method_27717(shadowColor)));

				// Oblicz szerokość pierwszej litery (unscaled width)
				float origWidth = textRenderer.method_27525(firstText);
				// Scaled cap width includes the bold shift, e.g. width 6 at scale 2 with
				// boldOffset 1 gives 6*2 + 1*2 = 14.
				float scaledWidth = origWidth * firstLetterScale + boldOffset * firstLetterScale;

				// Oblicz szerokość reszty tekstu (po przeskalowaniu)
				String rest = line.substring(0, lead) + line.substring(lead + 1);
				float restWidth = textRenderer.method_1727(rest) * restTextScale;

				// Wycentruj jeśli centerText=true
				if (centerText) {
					float totalWidth = scaledWidth + restWidth;
					// Centres cap plus rest within 150 units: a total of 64 gives x = startX +
					// (150 - 64) / 2 = startX + 43.
					x = startX + (maxTextWidth - totalWidth) / 2.0f;
				}

				// 1. Cień pierwszej litery (w dół)
				matrices.method_22903();
				// Each cap layer is drawn twice, the second copy shifted by boldOffset in X and
				// boldZOffset in Z, which thickens the glyph.
				matrices.method_46416(x + firstLetterXOffset + shadowOffsetX + boldOffset, y + firstLetterYOffset + shadowOffsetY, shadowZOffset);
				matrices.method_22905(firstLetterScale, firstLetterScale, 1.0f);
				drawText(textRenderer, firstShadow, matrices, vertexConsumers, light);
				matrices.method_22909();

				// 2. Druga kopia cienia pierwszej litery (dla obwódki)
				matrices.method_22903();
				matrices.method_46416(x + firstLetterXOffset + shadowOffsetX, y + firstLetterYOffset + shadowOffsetY, shadowZOffset + boldZOffset);
				matrices.method_22905(firstLetterScale, firstLetterScale, 1.0f);
				drawText(textRenderer, firstShadow, matrices, vertexConsumers, light);
				matrices.method_22909();

				// 3. Właściwa pierwsza litera
				matrices.method_22903();
				// The cap itself sits just in front of its shadows at Z 0.001.
				matrices.method_46416(x + firstLetterXOffset + boldOffset, y + firstLetterYOffset, +0.001f);
				matrices.method_22905(firstLetterScale, firstLetterScale, 1.0f);
				drawText(textRenderer, firstText, matrices, vertexConsumers, light);
				matrices.method_22909();

				// 4. Kopia właściwej litery (dla obwódki)
				matrices.method_22903();
				matrices.method_46416(x + firstLetterXOffset, y + firstLetterYOffset, boldZOffset + 0.001f);
				matrices.method_22905(firstLetterScale, firstLetterScale, 1.0f);
				drawText(textRenderer, firstText, matrices, vertexConsumers, light);
				matrices.method_22909();

				// Reszta tekstu - pozycja obliczona powyżej
				String shadowRest = stripMCFormatting(rest);

				if (!rest.isEmpty()) {
					class_2561 restText = class_2561.method_43470(rest)
							.method_27694(style -> style.method_27703(class_5251.method_27717(color)));
					class_2561 restShadow = class_2561.method_43470(shadowRest)
							.method_27694(style -> style.method_27703(class_5251.method_27717(shadowColor)));

					// The rest starts right after the scaled cap width, plus the layout's extra
					// offset.
					float restX = x + scaledWidth + restXOffset;
					float restY = y + restYOffset;

					// Cień reszty tekstu
					matrices.method_22903();
					matrices.method_46416(restX + shadowOffsetX, restY + shadowOffsetY, shadowZOffset);
					matrices.method_22905(restTextScale, restTextScale, 1.0f);
					drawText(textRenderer, restShadow, matrices, vertexConsumers, light);
					matrices.method_22909();

					// Główny tekst reszty
					matrices.method_22903();
					matrices.method_46416(restX, restY, 0);
					matrices.method_22905(restTextScale, restTextScale, 1.0f);
					drawText(textRenderer, restText, matrices, vertexConsumers, light);
					matrices.method_22909();
				}
			} else {
				// Normalne formatowanie - cień + tekst (bez Drop-Cap)
				String shadowLine = stripMCFormatting(line);

				// Oblicz szerokość dla centrowania
				float lineWidth = textRenderer.method_1727(shadowLine);
				if (centerText) {
					x = startX + (maxTextWidth - lineWidth) / 2.0f;
				}

				// 1. Cień
				matrices.method_22903();
				matrices.method_46416(x + shadowOffsetX, y + shadowOffsetY, shadowZOffset);
				class_2561 lineShadow = class_2561.method_43470(shadowLine)
						.method_27694(style -> style.method_27703(class_5251.method_27717(shadowColor)));
				drawText(textRenderer, lineShadow, matrices, vertexConsumers, light);
				matrices.method_22909();

				// 2. Właściwy tekst
				matrices.method_22903();
				matrices.method_46416(x, y, 0);
				class_2561 lineText = class_2561.method_43470(line)
						.method_27694(style -> style.method_27703(class_5251.method_27717(color)));
				drawText(textRenderer, lineText, matrices, vertexConsumers, light);
				matrices.method_22909();
			}
		}
	}

	private static void drawText(class_327 tr,
								class_2561 text,
								class_4587 matrices,
								class_4597 vcp,
								int light) {
		// Draws at the matrix origin with the current pose; the fixed white colour argument only
		// applies where the text's own style sets none, and the built-in shadow is off because
		// shadows are drawn as separate copies.
		tr.method_30882(
				text,
				0, 0,
				0x00FFFFFF,
				false,
				matrices.method_23760().method_23761(),
				vcp,
				class_327.class_6415.field_33993,
				0,
				light
		);
	}

	private static String stripMCFormatting(String input) {
		// Removes every matching code, e.g. "§aHi§r" becomes "Hi".
		return MC_FORMAT.matcher(input).replaceAll("");
	}

	private void vertex(class_4588 consumer, class_4587 matrices,
						float x, float y, float z,
						float u, float v,
						int light, int overlay,
						float nx, float ny, float nz) {
		// Position and normal are both transformed by the current stack entry, so vertices follow
		// every transform pushed so far.
		class_4587.class_4665 entry = matrices.method_23760();
		// Each vertex is full-white and opaque, so the texture colour is shown unchanged apart
		// from lighting and overlay.
		consumer.method_56824(entry, x, y, z)
				.method_22915(1f, 1f, 1f, 1f)
				.method_22913(u, v)
				.method_22922(overlay)
				.method_60803(light)
				.method_60831(entry, nx, ny, nz);
	}
}
