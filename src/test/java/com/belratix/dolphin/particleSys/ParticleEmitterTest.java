package com.belratix.dolphin.particleSys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A particle scheme list as the system data carries it, parsed into ParticleSchemes through the
 * app's type registrations, driving an emitter through its start delay, creation rate, particle
 * limit and particle lifespans.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleEmitterTest {

	@Test
	public void schemeFromJsonEmitsAtItsRateUpToItsTotalAndEndsItsLifeCycle() throws Exception {
		String json = "{\"bounce\":[{\"type\":\"ParticleScheme\",\"creationRate\":10,\"lifeSpan\":1,"
				+ "\"delay\":0.2,\"totalParticles\":3,\"startWidth\":1,\"endWidth\":2,\"startColorA\":255,"
				+ "\"blendSrc\":1,\"blendDst\":771,\"texturePath\":\"spark.s8i\"}]}";
		StormHashMap schemes = new ModelObjectManager().parseHashMap(new JSONObject(json));
		ParticleScheme scheme = (ParticleScheme) ((ArrayList<?>) schemes.get("bounce")).get(0);
		assertEquals(1, scheme.blendSrc);
		assertEquals(771, scheme.blendDst);
		assertEquals("spark.s8i", scheme.texturePath);

		ParticleEmitter emitter = new ParticleEmitter(Vertex.make(), false, scheme);
		Vertex center = Vertex.make(1, 2, 3);

		// Nothing is made before the start delay has passed.
		emitter.update(0.15, center, 1, 1);
		assertTrue(emitter.isAllParticlesDead());

		// At 10 per second, 0.25 s makes two particles and 0.1 s more the third and last.
		emitter.update(0.25, center, 1, 1);
		assertFalse(emitter.isAllParticlesDead());
		assertFalse(emitter.hasGeneratedAllParticles());
		emitter.update(0.1, center, 1, 1);
		assertTrue(emitter.hasGeneratedAllParticles());

		// After their one-second life the particles are gone, and the next update ends the cycle.
		emitter.update(1.0, center, 1, 1);
		assertTrue(emitter.isAllParticlesDead());
		assertFalse(emitter.isEndOfLifeCycle);
		emitter.update(0.2, center, 1, 1);
		assertTrue(emitter.isEndOfLifeCycle);
	}
}
