/*
 * Runs a play session in which the user controls a character, and can hand control over to a
 * vehicle or a minigame. Setup goes through the AsyncLoader callbacks: onPreLoad builds the
 * buttons and weapons, onLoad builds the physics bodies, AI, sound, interactions and piece
 * animations, and onPostLoad picks the first state. After that, update(dt) runs each frame and
 * branches on the State value. The USE_*, EXIT_* and EXIT states are one-shot requests that update
 * consumes, and LOADING parks the loop while work finishes. Pause and death keep the interrupted
 * state in savedState so resume can restore it. Physics contact callbacks feed the AI, weapon hits
 * and the conversion of static bodies to dynamic ones, and onTakeDamage lowers hp and plays a red
 * flash tracked per mesh id.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.ai.MemorySystem;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.camera.TargetCamera.CameraMode;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.AsyncLoader.OnLoadListener;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners.OnContactListener;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.ColorifyPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.charactercontrol.Equipment.Section;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction.Mode;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.GunManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManagers;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.widget.CrossfadeView;

import java.util.ArrayList;

/**
 * Serves as the loader for the session and as the contact listener of the physics world that it
 * creates in onLoad.
 */
public class CharacterControl implements OnLoadListener, OnContactListener {
	/**
	 * Interval between nearby-vehicle scans, in the same unit as the dt passed to update.
	 */
	public static final float DEFAULT_UPDATE_TIME = 0.1f;
	public static final float ANIMATION_FADE_DURATION = 0.3f;

	/**
	 * PLAYING, USING_VEHICLE and USING_MINIGAME are updated every frame. USE_VEHICLE,
	 * USE_MINIGAME, EXIT_VEHICLE, EXIT_MINIGAME and EXIT are handled once by update. LOADING,
	 * PAUSED, DIED and NONE match no case in update, so nothing advances while they are set.
	 */
	public enum State {
		NONE, LOADING, PAUSED, PLAYING, USE_VEHICLE, USING_VEHICLE, EXIT_VEHICLE, USE_MINIGAME, USING_MINIGAME, EXIT_MINIGAME, DIED, EXIT
	}

	public final MainActivity activity;
	public final ControllableCharacter controllableCharacter;
	public final TargetCamera characterCamera;
	/**
	 * Refreshed from the active camera at the start of every update call.
	 */
	public final Vector3 cameraWorldPosition = new Vector3();
	public final RaycastHit<Body> raycastHit = new RaycastHit<>();

	/**
	 * Created in onPreLoad and stays null until then.
	 */
	private ViewHolder viewHolder;
	protected final WeaponManagers weaponManagers = new WeaponManagers(this);
	/**
	 * Created in onLoad, then destroyed and set to null by exit.
	 */
	protected PhysicsManager physicsManager;
	private InteractionManager interactionManager;
	private AIManager aiManager;
	private ControllableVehicle controllableVehicle;
	private VehicleControlManager vehicleControlManager;
	/**
	 * A camera mode waiting to be applied on the next update call; null means no request is
	 * pending.
	 */
	private CameraMode requestCameraMode;
	/**
	 * Accumulates dt between scans in checkNearbyVehicles.
	 */
	private float checkNearbyVehiclesTime = 0;
	private State state = State.LOADING;
	/**
	 * NONE means the session is neither paused nor dead. Any other value is the state that resume
	 * returns to.
	 */
	private State savedState = State.NONE;
	private SoundHandler soundHandler;
	private Minigame minigame;
	/**
	 * Reused on each broadphase query so that no new list is allocated per scan.
	 */
	private final ArrayList<Body> queryResult = new ArrayList<>(0);
	/**
	 * Holds one PieceListAnimation per animation class, each driving every piece that uses that
	 * class.
	 */
	private final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>(0);
	/**
	 * Keyed by the target's viewMesh id, so each mesh has at most one active damage flash.
	 */
	private final SparseArray<Animation> damageAnimations = new SparseArray<>();

	public final ArrayList<PieceView> interactionPieces = new ArrayList<>();
	public final ParticleSystems particleSystems = new ParticleSystems(this);

	public CharacterControl(MainActivity activity) {
		this.activity = activity;
		this.controllableCharacter = activity.getControllableCharacter();
		this.characterCamera = new TargetCamera(activity.getCamera());
	}

	public PhysicsManager getPhysicsManager() {
		return physicsManager;
	}

	public ViewHolder getViewHolder() {
		return viewHolder;
	}

	public void setControllableVehicle(ControllableVehicle controllableVehicle) {
		this.controllableVehicle = controllableVehicle;
	}

	public InteractionManager getInteractionManager() {
		return interactionManager;
	}

	/**
	 * Reads the saved camera mode from preferences (THIRD_PERSON when none is stored), aims the
	 * camera at the player's collider, applies the mode's settings and makes the renderer use this
	 * camera. It is called at start and after leaving a vehicle or minigame.
	 */
	public void swapCamera() {
		CameraMode cameraMode = CameraMode.valueOf(activity.getPreferences().getString("camera_mode", CameraMode.THIRD_PERSON.toString()));
		characterCamera.setCameraMode(cameraMode);
		characterCamera.setTargetObject(controllableCharacter.pieceView.colliderMesh);
		updateCameraMode();
		activity.getRenderer().setCamera(characterCamera);
	}

	public void onSurfaceChanged(Viewport viewport) {
		characterCamera.setAspect(viewport.aspect());
		characterCamera.updateProjectionMatrix();

		if (vehicleControlManager != null) vehicleControlManager.onSurfaceChanged(viewport);
		if (minigame != null) minigame.onSurfaceChanged(viewport);
	}

	/**
	 * Applies a pending camera request, then reapplies the settings of the current mode. Any
	 * failure is printed and swallowed.
	 */
	private void updateCameraMode() {
		try {
			if (requestCameraMode != null) {
				characterCamera.setCameraMode(requestCameraMode);

				// Animação ativa de brilho remove.
				if (damageAnimations.containsKey(controllableCharacter.pieceView.viewMesh.id)) {
					ValueAnimation animation = (ValueAnimation) damageAnimations.get(controllableCharacter.pieceView.viewMesh.id);
					animation.stop();
					animation.getOnAnimationListener().onAnimationEnd();
					damageAnimations.remove(controllableCharacter.pieceView.viewMesh.id);
				}

				requestCameraMode = null;
			}

			// This part also runs when no request is pending, as it is when swapCamera calls it,
			// so the current mode's settings are always reapplied.
			CameraMode cameraMode = characterCamera.getCameraMode();

			WeaponManager weaponManager = weaponManagers.getWeaponManager(controllableCharacter.pieceView);
			if (weaponManager != null) weaponManager.setCameraMode(cameraMode);

			if (cameraMode == CameraMode.THIRD_PERSON) {
				characterCamera.setFOV(45);
				characterCamera.updateProjectionMatrix();

				characterCamera.setRotationDamping(0.2f);
				characterCamera.setRotateSpeed(0.2f);
				characterCamera.setPositionDamping(0.8f);
				// Aims the camera 10 units below the middle of the character's height.
				characterCamera.setLookOffsetY(controllableCharacter.pieceView.height / 2f - 10);
				// Pitch is limited to plus or minus half pi (about 90 degrees) in third person.
				characterCamera.setMinRotationX(-1.5707964f);
				characterCamera.setMaxRotationX(1.5707964f);

				// Mostra a cabeça.
				controllableCharacter.setEquipmentVisible(Section.HEAD, true);
			} else if (cameraMode == CameraMode.FIRST_PERSON) {
				characterCamera.setFOV(60);
				characterCamera.updateProjectionMatrix();

				characterCamera.setRotationDamping(1f);
				characterCamera.setRotateSpeed(0.5f);
				characterCamera.setPositionDamping(0);
				// First person allows a narrower pitch of plus or minus 60 degrees.
				characterCamera.setMinRotationX(-Mathf.toRadians(60));
				characterCamera.setMaxRotationX(Mathf.toRadians(60));

				// Esconde a cabeça.
				controllableCharacter.setEquipmentVisible(Section.HEAD, false);
			}

			characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(cameraMode));
			characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(cameraMode));
			// Reset runs after the offsets change so that the camera starts from the new
			// placement.
			characterCamera.reset();
			controllableCharacter.mesh.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public VehicleControlManager getVehicleControlManager() {
		return vehicleControlManager;
	}

	public void setCameraMode(CameraMode cameraMode) {
		this.requestCameraMode = cameraMode;
	}

	/**
	 * Turns the D-pad state into inputs for the CharacterBody and crossfades between the idle and
	 * walk animations. Movement is skipped entirely while an interaction is active.
	 */
	private void updateCharacterMovement(float dt) {
		// Retorna se estiver interagindo com um objeto.
		if (interactionManager.isInteracting()) return;

		boolean up = viewHolder.dPadControls.isActionUp();
		boolean down = viewHolder.dPadControls.isActionDown();
		boolean left = viewHolder.dPadControls.isActionLeft();
		boolean right = viewHolder.dPadControls.isActionRight();

		// Assumes the character mesh has animations named "idle" and "walk".
		Animation idle = controllableCharacter.mesh.animationSet.get("idle");
		Animation walk = controllableCharacter.mesh.animationSet.get("walk");
		// The time scale is reset each frame because the down input and submersion both scale it
		// below.
		walk.setTimeScale(1);

		CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
		// Speed follows the walk animation's weight. For example, a base speed of 10 with a weight
		// of 0.5 during a fade gives a speed of 5.
		characterBody.setMoveSpeed(controllableCharacter.piece.getMoveSpeed() * walk.getWeight());
		// Inputs are cleared every frame, so releasing all buttons stops the body.
		characterBody.setMoveInput(0);
		characterBody.setTurnInput(0);

		if (left || right || up || down) {
			// When up and down are both held, down wins because it is applied later. When left and
			// right are both held, right wins, giving a turn input of -1.
			if (up) characterBody.setMoveInput(1);

			if (left) characterBody.setTurnInput(1);

			if (right) characterBody.setTurnInput(-1);

			if (down) {
				// Backward movement runs at 75 percent, and the walk animation plays in reverse at
				// the same rate.
				float s = -0.75f;
				characterBody.setMoveInput(s);
				walk.setTimeScale(s);
			}

			controllableCharacter.mesh.animationSet.crossFade(idle, walk, ANIMATION_FADE_DURATION);
		} else {
			controllableCharacter.mesh.animationSet.crossFade(walk, idle, ANIMATION_FADE_DURATION);
		}

		// Reduz a velocidade e a animação quando o personagem estiver submerso no terreno.
		if (activity.hasTerrain()) {
			float submergedFactor = activity.getTerrainManager().getSubmergedFactor(characterBody.aabb);
			// The factor multiplies whatever scale is already set. For example, walking backward
			// at -0.75 with a factor of 0.5 gives a time scale of -0.375 and half the move speed.
			if (submergedFactor < 1) {
				walk.setTimeScale(walk.getTimeScale() * submergedFactor);
				characterBody.setMoveSpeed(characterBody.getMoveSpeed() * submergedFactor);
			}
		}

		// The animation set advances only after the final time scale has been set.
		controllableCharacter.mesh.animationSet.update(dt);

		// Atualiza a câmera na primeira pessoa.
		if (characterCamera.getCameraMode() == CameraMode.FIRST_PERSON) {
			CameraMode cameraMode = characterCamera.getCameraMode();
			characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(cameraMode));
			characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(cameraMode));
		}
	}

	/**
	 * Must run on the UI thread. It reads controllableVehicle when it runs, not when it was
	 * posted.
	 */
	private final Runnable setVehicleButtonVisibility = new Runnable() {
		@Override
		public void run() {
			if (controllableVehicle != null) {
				viewHolder.vehicleButton.setImageResource(controllableVehicle.getVehicleClass().getButton());
				viewHolder.vehicleButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.vehicleButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Finds the closest vehicle within reach and stores it in controllableVehicle, which drives
	 * the vehicle button. A vehicle can be parked, found as a PieceView with a buildingID, or
	 * running, found as a VehicleControl tag. The scan is skipped when the character has no skin
	 * or the activity has no vehicles.
	 */
	private void checkNearbyVehicles(float dt) {
		if (controllableCharacter.piece.getSkin() == null || activity.controllableVehicles.isEmpty())
			return;

		// The timer starts at 0, so the first scan waits until enough dt has built up. At a dt of
		// 0.016 a scan happens about every 7 frames (7 × 0.016 = 0.112).
		if (checkNearbyVehiclesTime >= DEFAULT_UPDATE_TIME) {
			// Cleared before each scan so that the button hides when nothing is in reach.
			controllableVehicle = null;
			float radius = controllableCharacter.pieceView.getRadius();
			queryResult.clear();
			// The broadphase query uses the character radius plus 32 as a coarse search. The exact
			// reach test below uses the sum of the two radii.
			physicsManager.world.broadphase.query(controllableCharacter.mesh.position,
					radius + 32, queryResult);
			float minDistance = Float.MAX_VALUE;

			for (Body body : queryResult) {
				Object tag = body.getTag();

				if (tag instanceof PieceView) {
					PieceView pv1 = (PieceView) tag;

					// Verifica o veículo mais próximo.
					if (pv1 != controllableCharacter.pieceView && pv1.isVehiclePiece()) {
						float distance = controllableCharacter.mesh.position.distanceTo(pv1.colliderMesh.position);
						if (distance < pv1.getRadius() + radius && distance < minDistance) {
							// Parked vehicle pieces must carry a non-null buildingID attribute.
							String buildingID = pv1.getAttribute("buildingID").toString();
							controllableVehicle = activity.getControllableVehicleById(buildingID);
							minDistance = distance;
						}
					}
				} else if (tag instanceof VehicleControl) {
					VehicleControl vehicle = (VehicleControl) tag;

					Body vehicleBody = vehicle.getVehicleBody();
					float distance = controllableCharacter.mesh.position.distanceTo(vehicle.vehicleMesh.position);
					if (distance < vehicleBody.aabb.getRadius() + radius) {
						if (distance < minDistance) {
							controllableVehicle = vehicle.vehicleControlList.controllableVehicle;
							minDistance = distance;
						}
					}
				}
			}

			// View changes are posted to the UI thread because this runs in the update loop.
			activity.runOnUiThread(setVehicleButtonVisibility);
			checkNearbyVehiclesTime = 0;
		}

		// Accumulation happens after the reset, so the next interval is counted from this scan.
		checkNearbyVehiclesTime += dt;
	}

	/**
	 * Removes the CharacterBody from the physics world, stops it, hides the mesh and resets its
	 * pose. It does nothing for other body types.
	 */
	public void hideCharacter() {
		if (!(controllableCharacter.pieceView.body instanceof CharacterBody)) return;
		CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;

		physicsManager.world.removeBody(characterBody);
		characterBody.stop();
		controllableCharacter.mesh.setVisible(false);
		controllableCharacter.mesh.pose("idle");
	}

	/**
	 * Reattaches the mesh to the scene if another object holds it, syncs the mesh from the body,
	 * adds the body back to the world, and sets head visibility to match the camera mode.
	 */
	public void showCharacter() {
		if (controllableCharacter.pieceView.body == null) return;

		Scene scene = activity.getScene();
		Object3D parent = controllableCharacter.mesh.getParent();
		// A mesh with no parent is left as it is.
		if (parent != null && parent != scene) scene.addChild(controllableCharacter.mesh);
		controllableCharacter.pieceView.body.updateVisualObject();
		controllableCharacter.pieceView.updateViewMeshTransform();
		physicsManager.world.addBody(controllableCharacter.pieceView.body);

		characterCamera.reset();
		controllableCharacter.mesh.setVisible(true);
		controllableCharacter.mesh.pose("idle");

		// Mostra o equipamento da mão direita.
		controllableCharacter.setEquipmentVisible(Section.HAND_R, true);

		CameraMode cameraMode = characterCamera.getCameraMode();

		if (cameraMode == CameraMode.FIRST_PERSON) {
			// Esconde a cabeça.
			controllableCharacter.setEquipmentVisible(Section.HEAD, false);
		} else if (cameraMode == CameraMode.THIRD_PERSON) {
			// Mostra a cabeça.
			controllableCharacter.setEquipmentVisible(Section.HEAD, true);
		}
	}

	/**
	 * Ends the session. The state is set to LOADING first so update does nothing else while
	 * teardown runs.
	 */
	private void exit() {
		state = State.LOADING;
		activity.getGLView().setRenderContinuously(false);
		vehicleControlManager.destroy();
		vehicleControlManager = null;
		particleSystems.onDestroy();
		destroyAnimations();
		aiManager.destroy();
		aiManager = null;

		// Restaura o estado original dos objetos.
		for (Object3D object : activity.objects) {
			if (!PieceHelper.isPiece(object)) continue;
			PieceView pieceView = (PieceView) object.getTag();
			pieceView.body = null;
			interactionManager.restorePieceState(pieceView, true);
		}

		interactionManager.destroy();
		interactionManager = null;
		physicsManager.destroy();
		physicsManager = null;
		soundHandler.onDestroy();
		soundHandler = null;
		weaponManagers.onDestroy();

		controllableCharacter.setEquipmentVisible(Section.HEAD, true);
		controllableCharacter.mesh.pose("idle");

		// Listener removal and button changes touch views, so they run on the UI thread.
		activity.runOnUiThread(() -> {
			viewHolder.interactionButton.setOnClickListener(null);
			viewHolder.pauseButton.setOnClickListener(null);
			viewHolder.cameraButton.setOnClickListener(null);
			viewHolder.jumpButton.setOnClickListener(null);
			viewHolder.vehicleButton.setOnClickListener(null);
			viewHolder.shootButton.setOnTouchListener(null);
			viewHolder.attackButton.setOnTouchListener(null);
			viewHolder.interactionButton.setVisibility(View.GONE);
			// Cleared first so the shared runnable hides the vehicle button.
			controllableVehicle = null;
			setVehicleButtonVisibility.run();
			activity.setCharacterControlMode(false);
		});
	}

	/**
	 * Runs once per frame. The pending interaction and camera work happens in every state, and
	 * then the per-state work follows.
	 */
	public void update(float dt) {
		if (interactionManager != null) interactionManager.update(dt);
		if (requestCameraMode != null) updateCameraMode();

		activity.getActiveCamera().getWorldPosition(cameraWorldPosition);

		switch (state) {
			case PLAYING:
				updateAnimations(dt);
				updateCharacterMovement(dt);
				checkNearbyVehicles(dt);
				aiManager.update(dt);
				weaponManagers.update(dt);
				vehicleControlManager.update(dt);
				characterCamera.update(dt);
				particleSystems.update(dt);

				// The view mesh follows the body only while the character is not interacting.
				if (!interactionManager.isInteracting()) {
					controllableCharacter.pieceView.updateViewMeshTransform();
				}

				break;
			case USE_VEHICLE:
				// useVehicle sets LOADING, so this branch runs once per request.
				useVehicle();
				break;
			case USING_VEHICLE:
				updateAnimations(dt);
				aiManager.update(dt);
				weaponManagers.update(dt);
				vehicleControlManager.update(dt);
				particleSystems.update(dt);
				break;
			case USE_MINIGAME:
				useMinigame();
				break;
			case USING_MINIGAME:
				minigame.update(dt);
				break;
			case EXIT_VEHICLE:
				// In vehicle creator mode, leaving the vehicle ends the whole session. Otherwise
				// the player returns to walking.
				if (activity.isVehicleCreatorMode()) {
					exit();
				} else {
					vehicleControlManager.exit();
					swapCamera();
					state = State.PLAYING;
				}
				break;
			case EXIT_MINIGAME:
				// This state is reached only after the crossfade-in that onExitButtonClick started
				// has finished, so the fade out follows the camera swap.
				minigame.exit();
				activity.getCrossfadeView().animateOut();
				swapCamera();
				minigame = null;

				// A session that began directly in a minigame ends when the minigame ends.
				if (controllableCharacter.minigamePiece != null) {
					exit();
				} else {
					state = State.PLAYING;
				}

				break;
			case EXIT:
				exit();
		}
	}

	/**
	 * Steps piece animations and damage flashes. Flashes are walked from the end so that
	 * removeAt(i) leaves unvisited indices unchanged.
	 */
	private void updateAnimations(float dt) {
		if (!pieceAnimations.isEmpty()) {
			for (PieceAnimation pieceAnimation : pieceAnimations) pieceAnimation.update(dt);
		}

		if (!damageAnimations.isEmpty()) {
			for (int i = damageAnimations.size() - 1; i >= 0; i--) {
				Animation animation = damageAnimations.valueAt(i);
				animation.update(dt);
				if (!animation.isPlaying()) {
					damageAnimations.removeAt(i);
				}
			}
		}
	}

	/**
	 * Destroys piece animations and ends every damage flash. Each key is read before its removal,
	 * and the walk runs backward so the remaining indices stay valid.
	 */
	private void destroyAnimations() {
		if (!pieceAnimations.isEmpty()) {
			for (PieceAnimation pieceAnimation : pieceAnimations) pieceAnimation.onDestroy();
		}

		// Remove todas as animações de danos.
		for (int i = damageAnimations.size() - 1; i >= 0; i--) {
			int id = damageAnimations.keyAt(i);
			removeDamageAnimationWithId(id);
		}
	}

	/**
	 * Does nothing when the id has no flash. Otherwise it stops the animation and calls its end
	 * listener directly so the flash's cleanup runs before the entry is dropped.
	 */
	private void removeDamageAnimationWithId(int id) {
		ValueAnimation animation = (ValueAnimation) damageAnimations.get(id);
		if (animation == null) return;
		animation.stop();
		animation.getOnAnimationListener().onAnimationEnd();
		damageAnimations.remove(id);
	}

	/**
	 * Creates the minigame for the interaction's active piece and loads it asynchronously. LOADING
	 * stops update from starting it again while the load runs.
	 */
	private void useMinigame() {
		state = State.LOADING;

		minigame = Minigame.getInstance(this, interactionManager.getActivePiece());

		Runnable r = () -> {
			viewHolder.interactionButton.setVisibility(View.GONE);
			AsyncLoader.load(minigame);
		};

		// Sem crossfade quando o personagem já tem uma peça de minigame.
		if (controllableCharacter.minigamePiece != null) {
			activity.runOnUiThread(r);
		} else {
			activity.getCrossfadeView().animateIn(r);
		}
	}

	/**
	 * Hands the chosen vehicle to the vehicle control manager and loads it asynchronously, after a
	 * crossfade-in unless the vehicle already has a control list or vehicle creator mode is on.
	 */
	private void useVehicle() {
		state = State.LOADING;
		vehicleControlManager.setControllableVehicle(controllableVehicle);

		Runnable r = () -> {
			viewHolder.vehicleButton.setVisibility(View.GONE);
			AsyncLoader.load(vehicleControlManager);
		};

		if (activity.isVehicleCreatorMode() || controllableVehicle.getVehicleControlList() != null) {
			activity.runOnUiThread(r); // Vehicle Creator não tem crossfade.
		} else {
			activity.getCrossfadeView().animateIn(r);
		}
	}

	/**
	 * Ignored while loading or already paused or dead. Because of this, a second pause cannot
	 * overwrite savedState with PAUSED.
	 */
	public void pause() {
		if (state == State.LOADING || savedState != State.NONE) return;
		savedState = state;
		state = State.PAUSED;
		soundHandler.pauseAll();
	}

	/**
	 * Uses the same guard as pause, then destroys the player's piece and shows a death dialog on
	 * the UI thread.
	 */
	public void die() {
		if (state == State.LOADING || savedState != State.NONE) return;
		savedState = state;
		state = State.DIED;
		soundHandler.pauseAll();
		physicsManager.destroyPiece(controllableCharacter.pieceView, 0);

		activity.runOnUiThread(() -> {
			MessageDialog dialog = new MessageDialog(activity);
			dialog.setMessage(R.string.you_died);
			dialog.setIcon(R.drawable.icon_you_died);

			dialog.setOnConfirmListener(confirmedObject -> {
				// resume(false) first restores the saved state, so onExitButtonClick picks its
				// exit path for that state. For example, PLAYING leads to EXIT.
				resume(false);
				onExitButtonClick();
				return true;
			});

			dialog.show();
		});
	}

	public boolean isPaused() {
		return state == State.PAUSED || state == State.DIED;
	}

	/**
	 * Only works when a pause or death saved a state. Sound resumes only on request.
	 */
	public void resume(boolean playSound) {
		if (state == State.LOADING || savedState == State.NONE) return;
		state = savedState;
		savedState = State.NONE;

		if (playSound) soundHandler.resumeAll();
	}

	public SoundHandler getSoundHandler() {
		return soundHandler;
	}

	/**
	 * Sends touches to whichever mode owns the screen. In every other state they are dropped.
	 */
	public void onTouchEvent(MotionEvent event) {
		switch (state) {
			case PLAYING:
				characterCamera.onTouchEvent(event);
				break;
			case USING_VEHICLE:
				vehicleControlManager.onTouchEvent(event);
				break;
			case USING_MINIGAME:
				if (minigame != null) minigame.onTouchEvent(event);
				break;
		}
	}

	/**
	 * Turns an exit request into a state that a later update call will handle. LOADING is set
	 * first so that no frame runs the session in between.
	 */
	public void onExitButtonClick() {
		CrossfadeView crossfadeView = activity.getCrossfadeView();

		switch (state) {
			case USING_VEHICLE:
				state = State.LOADING;

				Runnable r = () -> state = State.EXIT_VEHICLE;

				if (activity.isVehicleCreatorMode()) {
					// In vehicle creator mode the preloader is shown and the exit is posted 100
					// later through a Handler on the calling thread's looper, giving the dialog a
					// chance to appear before teardown.
					activity.preloaderDialog.show();
					new Handler().postDelayed(r, 100);
				} else {
					r.run();
				}

				break;
			case USING_MINIGAME:
				state = State.LOADING;
				// The minigame exit waits until the crossfade has fully covered the screen.
				crossfadeView.animateIn(() -> state = State.EXIT_MINIGAME);
				break;
			default:
				// Every other state, including paused and dead, ends the whole session.
				state = State.EXIT;
				break;
		}
	}

	/**
	 * Builds the character's buttons and their listeners. onLoad relies on the interactionManager
	 * created here.
	 */
	@Override
	public void onPreLoad() {
		// Constrói a interface de personagem.
		viewHolder = new ViewHolder(activity);
		interactionManager = new InteractionManager(this);
		viewHolder.interactionButton.setOnClickListener(interactionManager);
		viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());

		// Alterna o modo da câmera.
		viewHolder.cameraButton.setOnClickListener(v -> {
			// A toggle is ignored during interactions. The request is stored for update and saved
			// so that swapCamera restores it later.
			if (interactionManager.isInteracting()) return;

			CameraMode cameraMode = characterCamera.getCameraMode();

			if (cameraMode == CameraMode.THIRD_PERSON) {
				cameraMode = CameraMode.FIRST_PERSON;
			} else if (cameraMode == CameraMode.FIRST_PERSON) {
				cameraMode = CameraMode.THIRD_PERSON;
			}

			requestCameraMode = cameraMode;
			activity.getPreferences().edit().putString("camera_mode", cameraMode.toString()).apply();
		});

		// Configura o botão de pular.
		viewHolder.jumpButton.setOnClickListener(v -> {
			// Jumping only works in PLAYING, and it assumes the player's body is a CharacterBody.
			if (state != State.PLAYING) return;
			CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
			characterBody.jump();
		});

		// Configura o botão de veículos.
		viewHolder.vehicleButton.setOnClickListener(v -> {
			if (controllableVehicle == null || state != State.PLAYING) return;

			if (interactionManager.isInteracting()) return;

			state = State.USE_VEHICLE;
		});

		// Carrega e configura as armas do personagem.
		weaponManagers.loadWeapons(controllableCharacter.pieceView);

		WeaponManager weaponManager = weaponManagers.getWeaponManager(controllableCharacter.pieceView);

		// Both weapon buttons start hidden. At most one is shown, chosen by the type of weapon
		// manager, and neither is shown for any other type or for no weapon.
		viewHolder.shootButton.setVisibility(View.GONE);
		viewHolder.attackButton.setVisibility(View.GONE);

		if (weaponManager instanceof GunManager) {
			GunManager manager = (GunManager) weaponManager;
			viewHolder.shootButton.setVisibility(View.VISIBLE);
			viewHolder.shootButton.setOnTouchListener((v, e) -> {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					manager.setShooting(true);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					manager.setShooting(false);
				}
				// Returning true consumes the touch so the button keeps receiving the events that
				// follow, including ACTION_UP.
				return true;
			});
		} else if (weaponManager instanceof MeleeWeaponManager) {
			MeleeWeaponManager manager = (MeleeWeaponManager) weaponManager;
			viewHolder.attackButton.setVisibility(View.VISIBLE);
			viewHolder.attackButton.setOnTouchListener((v, e) -> {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					manager.setAttacking(true);
				} else if (e.getAction() == MotionEvent.ACTION_UP) {
					manager.setAttacking(false);
				}
				return true;
			});
		}
	}

	/**
	 * Creates the sound, physics, AI and vehicle managers, then builds a body for every piece
	 * except the player's collider, registering interactive pieces, vehicle parts and NPC
	 * characters as it goes.
	 */
	@Override
	public void onLoad() {
		soundHandler = new SoundHandler(activity);
		physicsManager = new PhysicsManager(activity);
		aiManager = new AIManager(this);
		vehicleControlManager = new VehicleControlManager(this);

		// Adiciona os pontos de vida ao personagem.
		controllableCharacter.pieceView.setAttribute("hp", ((CharacterPiece) controllableCharacter.pieceView.piece).getBaseHP());

		// Cria os corpos físicos das peças.
		for (Object3D object : activity.objects) {
			if (object != controllableCharacter.pieceView.colliderMesh && PieceHelper.isPiece(object)) {
				PieceView pieceView = (PieceView) object.getTag();

				// Não cria o colisor caso a peça seja RawGeometryPiece e esteja configurada como no_collider.
				if (pieceView.piece instanceof RawGeometryPiece) {
					// RawGeometryPiece pieces must carry a "config" attribute, and a no_collider
					// key skips the piece completely.
					ContentValues config = (ContentValues) pieceView.getAttribute("config");
					if (config.containsKey("no_collider")) {
						continue;
					}
				}

				Mode interactionMode = pieceView.piece.getInteractionMode();
				boolean isVehiclePiece = pieceView.isVehiclePiece();

				// Armazena as peças que podem interagir.
				if (!activity.isVehicleCreatorMode() || interactionMode == Mode.RAIL_SWITCH) {
					if (interactionMode != null && !isVehiclePiece) interactionPieces.add(pieceView);
				}

				physicsManager.createBody(object);

				// Adiciona as peças da construção ao veículo.
				if (isVehiclePiece) {
					String buildingID = (String) pieceView.getAttribute("buildingID");
					ControllableVehicle vehicle = activity.getControllableVehicleById(buildingID);
					if (vehicle != null) vehicle.addPiece(pieceView);
				}

				// Configura o personagem.
				if (pieceView.piece instanceof CharacterPiece) {
					CharacterPiece characterPiece = (CharacterPiece) pieceView.piece;
					// Each character piece gets its own hp value and is handed to the AI manager.
					pieceView.setAttribute("hp", characterPiece.getBaseHP());
					aiManager.addCharacterPiece(pieceView);
				}
			}
		}

		// Registra o listener de contatos no mundo físico.
		physicsManager.world.addEventListener(this);

		// Configura o teste de raio da câmera.
		characterCamera.setCameraRayTest(new CameraRayTest(physicsManager.world, controllableCharacter.pieceView.body));

		// Instancia todas as interações.
		interactionManager.instantiateInteractions();

		// Inicializa as animações.
		instantiatePieceAnimations();

		// Inicializa os sistemas gerenciadores das armas.
		weaponManagers.init();

		// Inicia o gerenciador de IA de forma assíncrona.
		aiManager.initAsync();

		soundHandler.init();
	}

	/**
	 * Hides the layouts for other modes, shows the joystick and starts continuous rendering, then
	 * picks the first state. The camera is swapped in only for normal play, because vehicles and
	 * minigames swap it back when they exit.
	 */
	@Override
	public void onPostLoad() {
		activity.findViewById(R.id.top_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		activity.findViewById(R.id.joystick_layout).setVisibility(View.VISIBLE);

		if (!activity.isVehicleCreatorMode() && controllableCharacter.minigamePiece == null) {
			swapCamera();
		}

		activity.getGLView().setRenderContinuously(true);

		// Inicia imediatamente o veículo.
		if (activity.isVehicleCreatorMode()) {
			// Vehicle creator mode assumes the activity has at least one vehicle.
			setControllableVehicle(activity.controllableVehicles.get(0));
			state = State.USE_VEHICLE;
		} else if (controllableCharacter.minigamePiece != null) {
			interactionManager.setActivePiece(controllableCharacter.minigamePiece);
			state = State.USE_MINIGAME;
		} else {
			// The fade out is scheduled for the end of a drawn frame, once the scene has been
			// rendered.
			activity.getRenderer().runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
			state = State.PLAYING;
		}
	}

	/**
	 * Groups pieces by animation class. A piece with animation name "Spin" joins an existing
	 * instance whose simple class name is "SpinPieceAnimation", or, if there is none, creates that
	 * instance through its own piece.
	 */
	private void instantiatePieceAnimations() {
		for (Object3D object : activity.objects) {
			if (!PieceHelper.isPiece(object)) continue;
			PieceView pieceView = (PieceView) object.getTag();
			String animationName = pieceView.piece.getAnimationName();

			if (animationName != null) {
				String className = animationName + "PieceAnimation";

				boolean alreadyInstantiated = false;

				// Verifica se a animação já foi instanciada.
				for (PieceAnimation animation : pieceAnimations) {
					String simpleName = animation.getClass().getSimpleName();
					if (simpleName.equals(className)) {
						((PieceListAnimation) animation).add(pieceView);
						alreadyInstantiated = true;
						break;
					}
				}

				// Instancia a animação caso não exista.
				if (!alreadyInstantiated) {
					PieceListAnimation animation = pieceView.piece.instantiatePieceAnimation();
					// If the piece yields no animation, nothing is stored, so a later piece with
					// the same name tries again.
					if (animation != null) {
						animation.setActivity(activity);
						animation.add(pieceView);
						pieceAnimations.add(animation.init());
					}
				}
			}
		}
	}

	@Override
	public void onBeginContact(ContactDetails details) {
		aiManager.onCollision(details);
	}

	/**
	 * Called with each solved contact row. A row with a magnitude above 500000 turns a static
	 * piece body into a dynamic one at its contact point.
	 */
	@Override
	public void onSolveContact(ContactDetails details, ContactConstraint rowA, float magnitude) {
		// Transforma o corpo em dinâmico.
		if (magnitude > 500000) {
			if (details.bodyA.getTag() instanceof PieceView) physicsManager.convertStaticBodyToDynamic(details.bodyA, rowA.localPointA, rowA.normal, magnitude);
			if (details.bodyB.getTag() instanceof PieceView) physicsManager.convertStaticBodyToDynamic(details.bodyB, rowA.localPointB, rowA.normal, magnitude);
		}

		// Verifica se o personagem atingiu o alvo.
		if (rowA == details.contactConstraints.get(0)) {
			weaponManagers.onCollision(details);
		}
	}

	/**
	 * Stores hp as a byte attribute. For example, an hp of 10 and a damage of 3 leave 7, while an
	 * hp of 2 and a damage of 5 give -3, which counts as death.
	 */
	public void onTakeDamage(PieceView target, PieceView attacker, byte damage) {
		byte hp = (byte) (((Byte) target.getAttribute("hp")) - damage);
		target.setAttribute("hp", hp);
		boolean playerTakeDamage = target == controllableCharacter.pieceView;

		if (hp <= 0) {
			// Remove o alvo da memória do atacante.
			if (attacker.hasAttribute("agent")) {
				SteeringAgent agent = (SteeringAgent) attacker.getAttribute("agent");
				MemorySystem memorySystem = (MemorySystem) agent.getTag("memorySystem");
				if (memorySystem != null) memorySystem.removeRecord(target.body);
			}

			// The flash and weapons are removed before the player's death or the NPC's death is
			// handled.
			removeDamageAnimationWithId(target.viewMesh.id);
			weaponManagers.removeWeapons(target);

			if (playerTakeDamage) {
				die();
			} else {
				aiManager.die(target);
			}
		} else {
			// Cancela se já estiver recebendo dano.
			removeDamageAnimationWithId(target.viewMesh.id);

			// The animation value runs from 1 to 0 over a duration of 300 and is read as the flash
			// strength.
			ValueAnimation animation = new ValueAnimation();
			animation.setTag(target);
			animation.setStartValue(1f);
			animation.setEndValue(0f);
			animation.setEasing(Easing.circEaseOut);
			animation.setDuration(300);

			// Only the player in first person gets a full-screen red overlay. Every other target
			// has its material's emissive color tinted.
			ColorifyPass colorifyPass = playerTakeDamage && characterCamera.getCameraMode() == CameraMode.FIRST_PERSON ? new ColorifyPass() : null;
			MeshGouraudMaterial material = (MeshGouraudMaterial) target.viewMesh.getMaterial();
			GLRenderer renderer = activity.getRenderer();

			if (colorifyPass != null) {
				colorifyPass.setColor(0xff0000);
				animation.setEasing(Easing.circEaseIn);
				renderer.getPostProcessManager().addPass(colorifyPass);
			}

			animation.setOnAnimationListener(new OnAnimationListener() {
				@Override
				public void onAnimationUpdate(float percent) {
					if (colorifyPass != null) {
						// The overlay opacity peaks at 0.8. For example, a value of 0.5 gives an
						// opacity of 0.4.
						colorifyPass.setOpacity((Float) animation.getCurrentValue() * 0.8f);
					} else {
						// The emissive red is scaled down toward black as the value falls.
						material.setEmissiveColor(ColorUtils.multiply(0xff0000, (Float) animation.getCurrentValue()));
					}
				}

				@Override
				public void onAnimationEnd() {
					if (colorifyPass != null) {
						renderer.getPostProcessManager().removePass(colorifyPass);
					} else {
						material.setEmissiveColor(0);
					}
				}
			});

			animation.play();
			// updateAnimations advances the flash and removes it once it stops playing.
			damageAnimations.put(target.viewMesh.id, animation);

			// The AI manager is alerted only for damage the target survives.
			aiManager.alertAgent(target, attacker);
		}
	}
}
