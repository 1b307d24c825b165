/*
 * Controls the non-player character pieces: it gathers them, builds a Recast navmesh for each
 * nearby cluster, and then runs a per-frame state machine for every agent. Pieces are registered
 * with addCharacterPiece before initAsync, which queues init on a single worker thread. init
 * publishes the finished groups, and update does nothing until they appear. Work flows to the
 * worker through taskQueue, and results come back as closures in resultQueue, which update drains
 * before moving any agent. A GridIndex tracks the controllable character and every living agent,
 * and each agent's vision cone queries it. alertAgent, die and onCollision come from outside and
 * change agent states that the next update acts on.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.ai.Agent;
import com.pelmerio.bricks3dengine.ai.MemoryRecord;
import com.pelmerio.bricks3dengine.ai.MemorySystem;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.ai.SteeringBehavior;
import com.pelmerio.bricks3dengine.ai.navmesh.NavMesh;
import com.pelmerio.bricks3dengine.ai.navmesh.NavMeshGenerator;
import com.pelmerio.bricks3dengine.ai.navmesh.Region;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.recast.Recast;
import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Cone;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.collision.GridIndex;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.charactercontrol.weapon.GunManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.MeleeWeaponManager;
import com.pelmerio.drawbricks.charactercontrol.weapon.WeaponManager;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("unchecked")
public class AIManager {
    /**
     * REST waits until endTime and then goes to IDLE, which requests a random path and moves to
     * WALK once one arrives. STOP halts the agent for one frame and schedules the next REST.
     * ATTACK is forced whenever the memory system holds a valid record. ALERT is entered only
     * through alertAgent, and DIE only through die, which nothing leaves.
     */
    private enum State {
        IDLE,
        WALK,
        STOP,
        REST,
        ATTACK,
        ALERT,
        DIE
    }

    /**
     * A cluster of character pieces sharing one fixed 4096 x 2048 x 4096 box, plus the navmesh
     * built from the static geometry inside it. navMesh stays null when the box holds no geometry.
     */
    private static class Group {
        private final Box3 boundingBox = new Box3();
        private final ArrayList<PieceView> characterPieces = new ArrayList<>();
        private NavMesh navMesh;
    }

    private final CharacterControl characterControl;
    private final ControllableCharacter controllableCharacter;
    /**
     * Filled by addCharacterPiece and read once by createGroups on the worker thread, so pieces
     * added after initAsync never become agents.
     */
    private final ArrayList<PieceView> characterPieces = new ArrayList<>();
    /**
     * Written on the worker inside init and read by update and destroy. The emptiness check in
     * update takes the same lock.
     */
    private final ArrayList<Group> groups = new ArrayList<>();
    /**
     * Scratch vector shared by the update-thread helpers, isPositionReachable, updateAgentMovement
     * and the ATTACK aiming. Each of them overwrites it before use.
     */
    private final Vector3 offset = new Vector3();
    private final ArrayDeque<Runnable> taskQueue = new ArrayDeque<>();
    private ExecutorService executor;
    /**
     * volatile so the worker loop sees destroy clear the flag.
     */
    private volatile boolean running = false;
    /**
     * Lets the worker hand agent changes to the update thread, which alone applies them.
     */
    private final ConcurrentLinkedQueue<Runnable> resultQueue = new ConcurrentLinkedQueue<>();
    /**
     * Created in init before the groups are published, so update never reaches it while it is
     * still null.
     */
    private GridIndex gridIndex;
    /**
     * Reused result list for the grid query in searchForOpponents, emptied at the end of each
     * call.
     */
    private final ArrayList<Body> opponents = new ArrayList<>();
    private int controllableCharacterId;
    /**
     * One cone is shared by all agents and reconfigured at the start of each searchForOpponents
     * call.
     */
    private final Cone vision = new Cone();
    private final Box3 visionAABB = new Box3();

    public AIManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
        this.controllableCharacter = characterControl.controllableCharacter;
    }

    /**
     * Runs on the worker thread. Its result is handed to update, which sets either canWalk, so
     * IDLE moves on to WALK, or loadPath, so IDLE tries again.
     */
    private void findRandomPath(SteeringAgent agent) {
        // With offsetY = -height * 0.5 + 32, a 160-tall piece gets -48, so the search starts 32
        // units above its feet. Each returned waypoint is then raised by 48 back to body-centre
        // height.
        float offsetY = agent.getTag("offsetY");
        Vector3 start = new Vector3(0, offsetY, 0).transform(agent.position, agent.quaternion);
        Group group = agent.getTag("group");
        List<Vector3> newPath = group.navMesh.findPath(start, group.navMesh.randomRegion().randomPoint());

        if (!newPath.isEmpty()) {
            for (int i = 0; i < newPath.size(); i++) {
                Vector3 p = newPath.get(i).clone();
                p.y -= offsetY;
                newPath.set(i, p);
            }

            // Squared segment lengths are summed, and the root of that sum is compared with 100.
            // For a single segment of 120 units the sum is 14400, the root is 120 and the path is
            // kept. Empty or shorter results fall through to the retry below.
            float length = 0;
            for (int i = 1; i < newPath.size(); i++) {
                length += newPath.get(i - 1).distanceToSq(newPath.get(i));
            }

            if (Math.sqrt(length) >= 100) {
                // Wandering uses 35 percent of moveSpeed. Clearing loadPath and setting canWalk
                // moves the IDLE agent to WALK on the next update.
                resultQueue.add(() -> {
                    agent.setMaxSpeed(agent.<Float>getTag("moveSpeed") * 0.35f);
                    agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class).setPath(newPath);
                    agent.setTag("loadPath", false);
                    agent.setTag("canWalk", true);
                });
                return;
            }
        }

        // Requests another attempt: IDLE sees loadPath and queues a new search on the next frame.
        resultQueue.add(() -> {
            agent.setTag("loadPath", true);
            agent.setTag("canWalk", false);
        });
    }

    /**
     * Runs synchronously on the update thread from the melee ATTACK branch. It returns null when
     * the raised destination lies over no region or when no path is found. Otherwise it returns
     * waypoints shifted back by offsetY, as findRandomPath does.
     */
    private List<Vector3> findPathTo(Vector3 destination, SteeringAgent agent) {
        Group group = agent.getTag("group");
        float offsetY = agent.getTag("offsetY");
        Vector3 destinationPoint = new Vector3(0, offsetY, 0).add(destination);
        if (group.navMesh.getRegionForPoint(destinationPoint) != null) {
            Vector3 start = new Vector3(0, offsetY, 0).transform(agent.position, agent.quaternion);
            List<Vector3> newPath = group.navMesh.findPath(start, destinationPoint);
            if (newPath.isEmpty()) {
                return null;
            }

            for (int i = 0; i < newPath.size(); i++) {
                Vector3 p = newPath.get(i).clone();
                p.y -= offsetY;
                newPath.set(i, p);
            }
            return newPath;
        }
        return null;
    }

    /**
     * Tests only that the point, raised by offsetY, lies over some navmesh region, not that a path
     * to it exists. It is called from searchForOpponents to drop melee targets standing off the
     * mesh.
     */
    private boolean isPositionReachable(Vector3 position, Agent agent) {
        Group group = agent.getTag("group");
        offset.set(0, agent.<Float>getTag("offsetY"), 0).add(position);
        return group.navMesh.getRegionForPoint(offset) != null;
    }

    /**
     * The triangle soup fed to Recast is a ground plane, added only when the box reaches down to y
     * <= 1, plus the world-space collider triangles of every static, non-character piece whose
     * bounds intersect the box. With no triangles the method returns and navMesh stays null, and
     * init then skips the group. Recast settings are in world units: 16 cells, agents 160 tall
     * with radius 40, climbing 16, slopes up to 45 degrees.
     */
    private void createNavMeshForGroup(Group group) {
        Box3 boundingBox = new Box3();
        FloatList vertices = new FloatList();
        Triangle triangle = new Triangle();

        if (group.boundingBox.min.y <= 1) {
            Vector3 center = group.boundingBox.getCenter();
            Vector3 size = group.boundingBox.getSize();
            // The plane spans the box's x and z extent and is rotated by -pi/2 about X so it lies
            // flat. It is then moved under the box centre at y = 0.
            Geometry planeGeometry = new PlaneGeometry(size.x, size.z).rotateX(-1.5707964f).toNonIndexed();
            planeGeometry.translate(center.x, 0, center.z);
            vertices.addAll(planeGeometry.vertices.array());
        }

        for (Object3D object : characterControl.activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();

            // Characters and dynamic pieces are left out, since they move and would carve stale
            // holes into the mesh.
            if (pieceView.piece instanceof CharacterPiece || pieceView.isDynamic()) {
                continue;
            }

            pieceView.computeBoundingBox(boundingBox);

            if (group.boundingBox.intersects(boundingBox)) {
                // The matrix is refreshed first so the transformed triangles match the collider's
                // current pose.
                pieceView.colliderMesh.updateMatrix();
                Geometry geometry = pieceView.colliderMesh.getGeometry();

                for (Integer i : geometry) {
                    geometry.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(pieceView.colliderMesh.matrix);
                    vertices.addAll(triangle.vA.x, triangle.vA.y, triangle.vA.z, triangle.vB.x, triangle.vB.y, triangle.vB.z, triangle.vC.x, triangle.vC.y, triangle.vC.z);
                }
            }
        }

        if (vertices.isEmpty()) {
            return;
        }

        RecastConfig.Builder builder = new RecastConfig.Builder();
        builder.partitionType = Recast.PartitionType.MONOTONE;
        builder.cellSize = 16;
        builder.cellHeight = 16;
        builder.agentHeight = 160;
        builder.agentRadius = 40;
        builder.agentMaxClimb = 16;
        builder.agentMaxSlope = 45;
        group.navMesh = NavMeshGenerator.generate(vertices.toArray(), builder.build());
    }

    /**
     * Grouping is greedy and depends on order. Each piece joins the first group whose box contains
     * its collider position; otherwise it starts a new box sized around its own position. Boxes
     * never grow, so a piece just outside an existing box founds a new group whose box may overlap
     * the old one.
     */
    private ArrayList<Group> createGroups() {
        ArrayList<Group> groups = new ArrayList<>();

        for (PieceView characterPieceView : characterPieces) {
            boolean newGroup = true;
            for (Group group : groups) {
                if (group.boundingBox.contains(characterPieceView.colliderMesh.position)) {
                    group.characterPieces.add(characterPieceView);
                    newGroup = false;
                    break;
                }
            }

            if (newGroup) {
                Group group = new Group();
                group.boundingBox.setFromPointAndSize(characterPieceView.colliderMesh.position, 4096, 2048, 4096);
                group.characterPieces.add(characterPieceView);
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Runs on the worker thread. The player is entered into the grid first so agents can sense it.
     * Every group with a navmesh gets a SteeringAgent for each character standing over a region.
     * Characters not over the mesh are removed from the group, get no agent attribute, and are
     * ignored by update, alertAgent and die.
     */
    private void init() {
        gridIndex = new GridIndex(196608.0f, 32, 196608.0f, 128, 1, 128);
        controllableCharacterId = gridIndex.add(controllableCharacter.mesh.position, controllableCharacter.pieceView.getRadius(), controllableCharacter.pieceView.body);
        ArrayList<Group> readyGroups = new ArrayList<>();

        for (Group group : createGroups()) {
            createNavMeshForGroup(group);
            if (group.navMesh == null) {
                continue;
            }

            // Walks backwards so that removing index i does not skip the next piece.
            for (int i = group.characterPieces.size() - 1; i >= 0; i--) {
                PieceView characterPieceView = group.characterPieces.get(i);
                if (group.navMesh.getRegionForPoint(characterPieceView.colliderMesh.position) == null) {
                    group.characterPieces.remove(i);
                    continue;
                }

                CharacterPiece characterPiece = (CharacterPiece) characterPieceView.piece;
                SteeringAgent agent = new SteeringAgent(characterPieceView.body);
                // moveSpeed is the base speed. Wandering uses 0.35 of it and chasing or fleeing
                // uses 0.85.
                agent.setTag("moveSpeed", Transform.calculateMaxSpeed(characterPiece.getMoveSpeed(), 0.999f));
                agent.setRotationAxis(Vector3.up);
                agent.setTag("offsetY", -characterPieceView.height * 0.5f + 32);

                characterControl.weaponManagers.loadWeapons(characterPieceView);
                WeaponManager weaponManager = characterControl.weaponManagers.getWeaponManager(characterPieceView);
                agent.setTag("weaponManager", weaponManager);
                // Only armed characters get a MemorySystem. searchForOpponents returns before
                // touching it when weaponManager is null, and update checks it for null.
                if (weaponManager != null) {
                    weaponManager.init();
                    agent.setTag("memorySystem", new MemorySystem(agent));
                }

                // Waypoints count as reached within 32 units. The final arrival slows from 250
                // units out and stops within a tolerance of 1.
                SteeringBehavior.FollowPathBehavior followPathBehavior = new SteeringBehavior.FollowPathBehavior();
                followPathBehavior.setNextWaypointDistance(32);
                followPathBehavior.arriveBehavior.setTolerance(1);
                followPathBehavior.arriveBehavior.setSlowingDistance(250);
                agent.addBehavior(followPathBehavior);

                agent.setTag("group", group);
                // REST with no endTime reads as 0, so the first update moves the agent straight to
                // IDLE with loadPath set.
                agent.setTag("state", State.REST);
                // entityId keys this agent in the grid. updateAgentMovement updates it and die
                // removes it.
                agent.setTag("entityId", gridIndex.add(agent.position, characterPieceView.getRadius(), characterPieceView.body));

                characterPieceView.setAttribute("agent", agent);
            }

            readyGroups.add(group);
        }

        // Groups are published together once every navmesh and grid entry is in place.
        synchronized (groups) {
            groups.addAll(readyGroups);
        }
    }

    /**
     * Tasks run one at a time on the single worker in the order queued.
     */
    private void executeAsync(Runnable runnable) {
        synchronized (taskQueue) {
            taskQueue.add(runnable);
        }
    }

    /**
     * Returns without starting a worker when nothing was registered, so update keeps returning
     * early. init is queued before the executor starts, so it is always the first task the loop
     * takes.
     */
    public void initAsync() {
        if (characterPieces.isEmpty()) {
            return;
        }

        executeAsync(this::init);

        running = true;
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The loop polls without sleeping until destroy clears running or interrupts it.
            while (running && !Thread.currentThread().isInterrupted()) {
                try {
                    // Each task is taken under the queue lock and run outside it, so a call to
                    // executeAsync never waits for a running task.
                    Runnable runnable;
                    synchronized (taskQueue) {
                        runnable = taskQueue.poll();
                    }
                    if (runnable != null) {
                        runnable.run();
                    }
                } catch (Exception e) {
                    // An exception ends the current task only. The failed task has already been
                    // polled, and the loop carries on with the tasks left in the queue.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Until init publishes groups this returns at once. After that the order matters: pending
     * worker results are applied first, so canWalk and paths are in place, and the player's grid
     * entry is refreshed next, so vision queries see its current position before any agent senses.
     */
    public void update(float delta) {
        synchronized (groups) {
            if (groups.isEmpty()) return;
        }
        Runnable result;
        while ((result = resultQueue.poll()) != null) {
            result.run();
        }
        gridIndex.update(controllableCharacterId, controllableCharacter.mesh.position, controllableCharacter.pieceView.getRadius());

        // Loops run backwards because the DIE case removes index j from the list being iterated.
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group group = groups.get(i);

            for (int j = group.characterPieces.size() - 1; j >= 0; j--) {
                PieceView characterPieceView = group.characterPieces.get(j);
                SteeringAgent agent = (SteeringAgent) characterPieceView.getAttribute("agent");
                if (agent == null) {
                    continue;
                }
                State state = agent.getTag("state");

                // A valid memory record overrides any state other than DIE, including ALERT and
                // WALK, every frame.
                MemoryRecord opponent = null;
                if (state != State.DIE) {
                    searchForOpponents(agent);

                    MemorySystem memorySystem = agent.getTag("memorySystem");
                    if (memorySystem != null) {
                        float elapsedTime = characterControl.activity.getRenderer().clock.getElapsedTime();
                        opponent = memorySystem.getCurrentValidRecord(elapsedTime);
                        if (opponent != null) {
                            state = State.ATTACK;
                            agent.setTag("state", state);
                        }
                    }
                }

                // With no opponent the gun stops firing and an ATTACK drops to STOP, which leads
                // to REST.
                if (opponent == null) {
                    WeaponManager weaponManager = agent.getTag("weaponManager");
                    if (weaponManager instanceof GunManager) {
                        ((GunManager) weaponManager).setShooting(false);
                    }

                    if (state == State.ATTACK) {
                        state = State.STOP;
                        agent.setTag("state", state);
                    }
                }

                switch (state) {
                    case IDLE -> {
                        // Handshake with findRandomPath. loadPath queues one search and clears
                        // both flags, so IDLE waits without re-queuing until the worker's result
                        // sets canWalk or loadPath.
                        boolean loadPath = agent.getTag("loadPath", false);
                        if (loadPath) {
                            agent.setTag("loadPath", false);
                            agent.setTag("canWalk", false);
                            executeAsync(() -> findRandomPath(agent));
                        } else {
                            boolean canWalk = agent.getTag("canWalk", false);
                            if (canWalk) {
                                agent.setTag("state", State.WALK);
                            }
                        }
                    }
                    case WALK -> {
                        updateAgentMovement(delta, characterPieceView, group, agent);

                        SteeringBehavior.FollowPathBehavior followPathBehavior = agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class);
                        // When the path is used up the agent goes through STOP to a new rest.
                        if (followPathBehavior.isFinished()) {
                            agent.setTag("state", State.STOP);
                        }
                    }
                    // STOP lasts one frame. The agent halts and moves once, so the walk animation
                    // fades and the collider syncs. It then rests for a random 1000 to 8000 ms.
                    case STOP -> {
                        stopAgent(characterPieceView, agent);
                        updateAgentMovement(delta, characterPieceView, group, agent);
                        agent.setTag("endTime", SystemClock.elapsedRealtime() + Mathf.randomInt(1000, 8000));
                        agent.setTag("state", State.REST);
                    }
                    case REST -> {
                        long endTime = agent.getTag("endTime", 0L);
                        if (SystemClock.elapsedRealtime() > endTime) {
                            agent.setTag("endTime", null);
                            agent.setTag("loadPath", true);
                            agent.setTag("state", State.IDLE);
                        }
                    }
                    // opponent is non-null here, because any frame without one has already turned
                    // ATTACK into STOP above.
                    case ATTACK -> {
                        WeaponManager weaponManager = agent.getTag("weaponManager");
                        if (weaponManager instanceof MeleeWeaponManager) {
                            MeleeWeaponManager meleeWeaponManager = (MeleeWeaponManager) weaponManager;
                            Body agentBody = agent.getSyncObject();
                            Body opponentBody = (Body) opponent.getEntity();

                            // is opponent in melee range
                            if (characterControl.physicsManager.world.narrowphase.hasOldContact(agentBody, opponentBody) || characterControl.physicsManager.world.narrowphase.hasNewContact(agentBody, opponentBody)) {
                                // The aim point is the opponent's position shifted 32 units along
                                // the x axis as rotated by the agent's quaternion.
                                offset.set(32, 0, 0).transform(opponentBody.position, agentBody.quaternion);

                                agent.rotateTo(offset, delta, 0.05f);
                                meleeWeaponManager.attack();
                                stopAgent(characterPieceView, agent);
                            } else if (opponent.<List<Vector3>>getTag() == null) {
                                List<Vector3> newPath = findPathTo(opponent.lastSensedPosition, agent);
                                if (newPath != null) {
                                    agent.setMaxSpeed(agent.<Float>getTag("moveSpeed") * 0.85f);
                                    opponent.setTag(newPath);
                                    agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class).setPath(newPath);
                                } else {
                                    opponent.setTag(null);
                                    opponent.setLastSensedTime(-Float.MAX_VALUE);
                                    agent.setTag("state", State.STOP);
                                }
                            }
                        } else if (weaponManager instanceof GunManager) {
                            GunManager gunManager = (GunManager) weaponManager;
                            // The gun agent fires only while rotateTo reports true. On false it
                            // stops shooting, invalidates the record the same way as the melee
                            // branch, and returns to STOP.
                            offset.set(32, 0, 0).transform(opponent.lastSensedPosition, agent.<Body>getSyncObject().quaternion);

                            if (agent.rotateTo(offset, delta, 0.05f)) {
                                gunManager.setShooting(true);
                                stopAgent(characterPieceView, agent);
                            } else {
                                gunManager.setShooting(false);
                                opponent.setLastSensedTime(-Float.MAX_VALUE);
                                agent.setTag("state", State.STOP);
                            }
                        }
                        // Movement is applied even while stopped, so the rotation and navmesh
                        // clamping still reach the collider and grid.
                        updateAgentMovement(delta, characterPieceView, group, agent);
                    }
                    // An unarmed agent flees from the pursuer at 0.85 of moveSpeed. The flee
                    // behaviour, with a panic distance of 1000, is added on first use, and path
                    // following is paused meanwhile. An armed agent only turns to face the
                    // pursuer. Either alert ends after the 4000 ms set by alertAgent or once the
                    // pursuer's body is gone, and it then clears its tags and goes to STOP.
                    case ALERT -> {
                        WeaponManager weaponManager = agent.getTag("weaponManager");
                        if (weaponManager == null) {
                            SteeringBehavior.FleeBehavior fleeBehavior = agent.getBehaviorByClass(SteeringBehavior.FleeBehavior.class);

                            if (fleeBehavior == null) {
                                fleeBehavior = new SteeringBehavior.FleeBehavior();
                                fleeBehavior.setPanicDistance(1000);
                                agent.addBehavior(fleeBehavior);
                            }

                            agent.setMaxSpeed(agent.<Float>getTag("moveSpeed") * 0.85f);

                            // The pursuer is held weakly, so a cleared reference ends the alert
                            // instead of keeping the body alive.
                            WeakReference<Body> weakReference = agent.getTag("pursuerRef");
                            Body pursuer = weakReference.get();
                            long endTime = agent.getTag("endTime", 0L);

                            SteeringBehavior.FollowPathBehavior followPathBehavior = agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class);
                            if (pursuer != null && SystemClock.elapsedRealtime() <= endTime) {
                                followPathBehavior.setEnabled(false);
                                fleeBehavior.setTarget(pursuer.position);
                                updateAgentMovement(delta, characterPieceView, group, agent);
                            } else {
                                // Path following is re-enabled before the flee behaviour is
                                // removed, so the agent can wander again after STOP and REST.
                                followPathBehavior.setEnabled(true);
                                agent.removeBehavior(fleeBehavior);
                                agent.setTag("endTime", null);
                                agent.setTag("pursuerRef", null);
                                agent.setTag("state", State.STOP);
                            }
                        } else {
                            WeakReference<Body> weakReference = agent.getTag("pursuerRef");
                            Body pursuer = weakReference.get();
                            long endTime = agent.getTag("endTime", 0L);

                            if (pursuer != null && SystemClock.elapsedRealtime() <= endTime) {
                                agent.rotateTo(pursuer.position, delta, 0.05f);
                                updateAgentMovement(delta, characterPieceView, group, agent);
                            } else {
                                agent.setTag("endTime", null);
                                agent.setTag("pursuerRef", null);
                                agent.setTag("state", State.STOP);
                            }
                        }
                    }
                    // The fade started in die is advanced only here. Once it stops playing, the
                    // piece leaves its group and is destroyed.
                    case DIE -> {
                        Animation dieAnimation = agent.getTag("dieAnimation");
                        dieAnimation.update(delta);

                        if (!dieAnimation.isPlaying()) {
                            group.characterPieces.remove(j);
                            characterControl.physicsManager.destroyPiece(characterPieceView, 0);
                        }
                    }
                }

                // Every agent's animation set advances each frame, whatever its state.
                SkinnedMesh skinnedMesh = (SkinnedMesh) characterPieceView.viewMesh;
                skinnedMesh.animationSet.update(delta);
            }
        }
    }

    /**
     * The player character is never alerted, and pieces without an agent are ignored.
     */
    public void alertAgent(PieceView characterPieceView, PieceView pursuerPieceView) {
        if (characterPieceView == controllableCharacter.pieceView) {
            return;
        }

        SteeringAgent agent = (SteeringAgent) characterPieceView.getAttribute("agent");
        // An alert already running is not restarted, so its endTime is not extended. A dying
        // agent is not alerted.
        if (agent != null && agent.getTag("state") != State.ALERT && agent.getTag("state") != State.DIE) {
            agent.setTag("pursuerRef", new WeakReference<>(pursuerPieceView.body));
            agent.setTag("endTime", SystemClock.elapsedRealtime() + 4000);
            agent.setTag("state", State.ALERT);
        }
    }

    /**
     * Only the first call for an agent has any effect. It fades the piece's meshes from opacity 1
     * to 0 over a duration of 250 with quadratic ease-in, using weighted blended transparency.
     * Below 0.05 each mesh is hidden instead. The agent leaves the grid at once so no one senses
     * it any more, while update plays the fade and then destroys the piece.
     */
    public void die(PieceView characterPieceView) {
        SteeringAgent agent = (SteeringAgent) characterPieceView.getAttribute("agent");
        if (agent != null && agent.getTag("state") != State.DIE) {
            agent.setTag("state", State.DIE);

            ValueAnimation<Float> animation = new ValueAnimation<>();
            animation.setStartValue(1.0f);
            animation.setEndValue(0.0f);
            animation.setEasing(Easing.quadEaseIn);
            animation.setDuration(250);
            animation.setOnAnimationListener(new OnAnimationListener() {
                @Override
                public void onAnimationUpdate(float delta) {
                    float opacity = animation.getCurrentValue();
                    characterPieceView.viewMesh.forEach(mesh -> {
                        if (opacity < 0.05f) {
                            mesh.setVisible(false);
                        } else {
                            Material material = mesh.getMaterial();
                            material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
                            material.setOpacity(opacity);
                        }
                        return true;
                    });
                }
            });
            animation.play();
            agent.setTag("dieAnimation", animation);

            gridIndex.remove(agent.<Integer>getTag("entityId"));
        }
    }

    /**
     * Zeroes velocity, fades the walk animation out over 0.3, and gives the path follower an empty
     * path.
     */
    private void stopAgent(PieceView characterPieceView, SteeringAgent agent) {
        agent.velocity.setZero();

        SkinnedMesh skinnedMesh = (SkinnedMesh) characterPieceView.viewMesh;
        Animation animation = skinnedMesh.animationSet.get("walk");
        skinnedMesh.animationSet.fadeOut(animation, 0.3f);
        agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class).setPath(Collections.emptyList());
    }

    /**
     * Order of steps: the steering step runs, and the foot point (offsetY below centre) is clamped
     * against the navmesh into agent.position. The region under that position then lowers or
     * raises the agent by the foot point's signed distance to the region plane. The result is
     * copied to the collider, view and grid.
     */
    private void updateAgentMovement(float delta, PieceView characterPieceView, Group group, SteeringAgent agent) {
        agent.update(delta);

        offset.set(0, agent.<Float>getTag("offsetY"), 0).transform(agent.position, agent.quaternion);
        group.navMesh.clampPosition(offset, agent.position);

        Region region = group.navMesh.getRegionForPoint(agent.position);
        if (region != null) {
            float distance = region.plane.distanceToPoint(offset);
            agent.position.y -= distance;
        }

        characterPieceView.colliderMesh.position.copy(agent.position);
        characterPieceView.colliderMesh.quaternion.copy(agent.quaternion);
        characterPieceView.updateViewMeshTransform();
        gridIndex.update(agent.<Integer>getTag("entityId"), agent.position, characterPieceView.getRadius());

        SkinnedMesh skinnedMesh = (SkinnedMesh) characterPieceView.viewMesh;
        Animation animation = skinnedMesh.animationSet.get("walk");
        // The walk weight is twice the speed ratio, so moving at half of the current max speed
        // gives weight 1.0 and a stopped agent gives 0.
        animation.setWeight((agent.velocity.length() / agent.getMaxSpeed()) * 2.0f);
        if (!animation.isPlaying()) {
            animation.play();
        }
    }

    /**
     * The worker loop ends through the cleared flag or the interrupt from shutdownNow. Dying
     * agents have their pieces destroyed at once. Every other agent is posed idle with walk weight
     * 1 and loses its agent attribute, so later alertAgent, die and onCollision calls skip it.
     */
    public void destroy() {
        if (executor != null) {
            running = false;
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
            executor = null;
        }

        for (int i = groups.size() - 1; i >= 0; i--) {
            Group group = groups.get(i);

            for (PieceView characterPieceView : group.characterPieces) {
                SteeringAgent agent = (SteeringAgent) characterPieceView.getAttribute("agent");
                if (agent.getTag("state") == State.DIE) {
                    characterControl.physicsManager.destroyPiece(characterPieceView, 0);
                    continue;
                }

                SkinnedMesh skinnedMesh = (SkinnedMesh) characterPieceView.viewMesh;
                skinnedMesh.animationSet.get("walk").setWeight(1.0f);
                skinnedMesh.pose("idle");

                characterPieceView.removeAttribute("agent");
            }
        }
    }

    /**
     * Must be called before initAsync, because init reads this list only once.
     */
    public void addCharacterPiece(PieceView characterPieceView) {
        characterPieces.add(characterPieceView);
    }

    /**
     * A walking agent moving faster than 10 that touches anything other than another agent goes to
     * STOP. Contacts between two agents are ignored, so agents walk through each other's paths
     * without stopping. Both bodies are checked in the same way.
     */
    protected void onCollision(ContactDetails contactDetails) {
        boolean bodyACharacterPiece = contactDetails.bodyA.getTag() instanceof PieceView && ((PieceView) contactDetails.bodyA.getTag()).piece instanceof CharacterPiece;
        boolean bodyBCharacterPiece = contactDetails.bodyB.getTag() instanceof PieceView && ((PieceView) contactDetails.bodyB.getTag()).piece instanceof CharacterPiece;

        if (bodyACharacterPiece) {
            SteeringAgent agent = (SteeringAgent) ((PieceView) contactDetails.bodyA.getTag()).getAttribute("agent");
            boolean bodyBAgent = contactDetails.bodyB.getTag() instanceof PieceView && ((PieceView) contactDetails.bodyB.getTag()).hasAttribute("agent");
            if (agent != null && agent.velocity.length() > 10 && agent.getTag("state") == State.WALK && !bodyBAgent) {
                agent.setTag("state", State.STOP);
            }
        }

        if (bodyBCharacterPiece) {
            SteeringAgent agent = (SteeringAgent) ((PieceView) contactDetails.bodyB.getTag()).getAttribute("agent");
            boolean bodyAAgent = contactDetails.bodyA.getTag() instanceof PieceView && ((PieceView) contactDetails.bodyA.getTag()).hasAttribute("agent");
            if (agent != null && agent.velocity.length() > 10 && agent.getTag("state") == State.WALK && !bodyAAgent) {
                agent.setTag("state", State.STOP);
            }
        }
    }

    /**
     * Senses enemies for armed agents only. The cone is 70 wide and reaches 1000 for melee or 8000
     * for guns. The grid returns candidates inside the cone's box, and each one is remembered if
     * it is on the other team, inside the cone, unobstructed, within 32 units of height and, for
     * melee, over the navmesh. Bodies that already have a record are skipped, so their sensed
     * position is not refreshed here.
     */
    private void searchForOpponents(Agent agent) {
        WeaponManager weaponManager = agent.getTag("weaponManager");
        if (weaponManager == null) {
            return;
        }

        boolean melee = weaponManager instanceof MeleeWeaponManager;
        if (melee) {
            // Any other weapon manager type keeps whatever distance the shared cone had from the
            // previous call.
            vision.setDistance(1000);
        } else if (weaponManager instanceof GunManager) {
            vision.setDistance(8000);
        }
        vision.setAngle(70);
        vision.origin.copy(agent.position);
        agent.getDirection(vision.direction);
        vision.getAABB(visionAABB);

        gridIndex.query(visionAABB, opponents);

        float elapsedTime = characterControl.activity.getRenderer().clock.getElapsedTime();

        MemorySystem memorySystem = agent.getTag("memorySystem");
        // Expired records are dropped before sensing, so an opponent forgotten this frame can be
        // re-added below.
        memorySystem.removeInvalidRecords(elapsedTime);

        if (!opponents.isEmpty()) {
            Body agentBody = agent.getSyncObject();
            // Layer 27 is set on the agent and the candidate only around the raycast and unset
            // afterwards, so no body keeps it between calls.
            agentBody.layers.set(27);
            PieceView agentPieceView = (PieceView) agentBody.getTag();

            ContentValues agentConfig = null;
            if (agentPieceView.hasAttribute("config")) {
                agentConfig = (ContentValues) agentPieceView.getAttribute("config");
            }
            boolean agentTeamEnemy = ((CharacterPiece) agentPieceView.piece).isEnemy();
            if (agentConfig != null) {
                // A per-piece "enemy" config value overrides the piece's own team.
                agentTeamEnemy = agentConfig.getBoolean("enemy", agentTeamEnemy);
            }

            for (Body opponentBody : opponents) {
                if (memorySystem.hasRecord(opponentBody)) {
                    continue;
                }

                PieceView opponentPieceView = (PieceView) opponentBody.getTag();
                ContentValues opponentConfig = null;
                if (opponentPieceView.hasAttribute("config")) {
                    opponentConfig = (ContentValues) opponentPieceView.getAttribute("config");
                }
                boolean opponentTeamEnemy = ((CharacterPiece) opponentPieceView.piece).isEnemy();
                if (opponentConfig != null) {
                    opponentTeamEnemy = opponentConfig.getBoolean("enemy", opponentTeamEnemy);
                }

                if (agentBody != opponentBody && agentTeamEnemy != opponentTeamEnemy && vision.contains(opponentBody.position)) {
                    opponentBody.layers.set(27);

                    characterControl.physicsManager.world.raycast(opponentBody.position, agentBody.position, characterControl.raycastHit);

                    // Visible means the ray between the two bodies hit nothing and their heights
                    // differ by at most 32. A target 40 units higher, for example, is not seen.
                    boolean canSee = !characterControl.raycastHit.hasHit && Mathf.isAlmostEquals(agent.position.y, opponentBody.position.y, 32);
                    if (canSee && melee && !isPositionReachable(opponentBody.position, agent)) {
                        canSee = false;
                    }
                    if (canSee) {
                        MemoryRecord record = memorySystem.addRecord(opponentBody);
                        record.lastSensedPosition.copy(opponentBody.position);
                        record.setLastSensedTime(elapsedTime);
                    }

                    opponentBody.layers.unset(27);
                }
            }

            agentBody.layers.unset(27);
        }
        // Emptied so the next agent's query starts from an empty list.
        opponents.clear();
    }
}
