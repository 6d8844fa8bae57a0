/*
 * Adds a scripted step to a moving unit: it waits on one of several conditions, then plays an
 * animation, shows a shared target marker and walks a stored path. update() runs updateScript()
 * until finished is set; after that the parent update runs and, when attrs[3] is 9, stepPath()
 * moves the unit along the path. beginStep() starts the animation, marker and path, while draw()
 * and paintMarker() record the end of the animation and of the marker as the two bits of
 * doneFlags, and checkDone() acts once both are set. init() copies the script values from attrs
 * into params[37] to params[45].
 */
import javax.microedition.lcdui.Graphics;

public abstract class PathActor extends MobileUnit {
    /**
     * Remaining ticks of a wait; -1 at start so the first updateScript call reads the wait mode
     * instead of counting.
     */
    private int waitTicks = -1;
    /**
     * Set once the wait condition is met, or on death; while false, update() runs only the script.
     */
    public boolean finished = false;
    /**
     * True while the step animation from params[42] plays; draw() clears it when that animation
     * completes.
     */
    public boolean awaitingTarget = false;
    private boolean showMarker = false;
    /**
     * The marker's animation as saved at the end of the previous paintMarker call, so completion
     * is noticed one paint later.
     */
    private Region lastRegion = null;
    private int doneFlags = 0; // 寻路完成标记：完成(1)+停止(2)。
    /**
     * Set once and never cleared, so the path in params[45] is started at most once per object.
     */
    private boolean pendingDone = false;
    /**
     * Twelve slots: 0 segment, 1 segment count, 2 repeats left, 3 node, 4 offset table, 5 and 6
     * tile-centre x and y, 7 and 8 step per update, 9 end flag, 10 animation at start, 11 segment
     * animation.
     */
    private short[] pathState;

    public void init() {
        super.init();

        // Script values: 37 wait mode, 38 stop-on-done switch, 39 wait count or flag index, 40
        // followed unit id, 42 step animation, 43 and 44 marker arguments, 45 path id.
        params[37] = attrs[16];
        params[38] = attrs[17];
        params[39] = attrs[18];
        params[40] = attrs[19];
        params[41] = attrs[20];
        params[42] = attrs[21];
        params[43] = attrs[22];
        params[44] = attrs[23];
        params[45] = attrs[24];
    }

    /**
     * 绘制寻路动画.
     */
    public Region draw(Graphics g, int x, int y) {
        final Region region = getAnimation();
        // The step animation counts as done when the unit has no animation or when its region
        // reports params[42] complete at the current frame.
        if (awaitingTarget
                && (region != null && region.isComplete(params[42], frame) || region == null)) {
            // 寻路结束，到达目标点
            awaitingTarget = false;

            doneFlags |= 2;
            checkDone();
        }
        return super.draw(g, x, y);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 处理寻路相关
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * 每帧调用。处理寻路动作。
     */
    public final void updateScript() {
        // doneFlags is only ever OR-ed, so once it reaches 3 every later call returns here.
        if (checkDone()) {
            return;
        }
        if (!finished) {
            // Example: params[39] = 3 sets waitTicks to 3; the next three calls count 2, 1, 0 and
            // the last of them calls beginStep.
            if (waitTicks > 0) {
                waitTicks--;
                if (waitTicks <= 0) {
                    beginStep();
                }
            } else {
                switch (params[37]) {
                    case 0:
                        finished = true; // 寻路后下一动作
                        break;

                    case 1:
                        final Unit followed = GameCanvas
                                .findUnit(params[40]);
                        // Finishes when the followed unit's type maps to 98 and its attrs[3] is 3;
                        // with params[39] above 0 it first waits that many ticks instead.
                        if (followed != null
                                && GameCanvas.unitTypes[followed.attrs[0]] == 98
                                && followed.attrs[3] == 3) {
                            if (params[39] > 0) {
                                waitTicks = params[39]; // 跟单位到达目标后，等候一定次数。
                            } else {
                                finished = true;
                            }
                        }
                        break;

                    case 2:
                        if (Geometry.hits(GameCanvas.camera.pointer, getBounds())) {
                            finished = true; // 点击屏幕
                        }
                        break;

                    case 3:
                        final Unit u = GameCanvas
                                .findUnit(params[40]);
                        if (u != null) {
                            if (u.hasFlag(ADVENTURE_SPR_FOLLOW)) {
                                finished = true; // 跟单位选定
                            }
                        }
                        break;

                    case 4:
                        // If params[39] is 0 or less, waitTicks stays non-positive and this mode
                        // is read again on every call.
                        waitTicks = params[39]; // 等侯
                        break;

                    case 5:
                        // Mode 5 finishes once the flag numbered params[39] is non-negative.
                        if (Flags.values[params[39]] >= 0) {
                            finished = true;
                        }
                        break;

                    case 6:
                        // 暂停动画到下一个寻路
                        finished = false;
                        break;

                    default:
                        break;
                }
                // beginStep sets finished again itself; calling it here is what starts the
                // animation, marker and path.
                if (finished) {
                    beginStep();
                }
            }
        }
    }

    private boolean checkDone() {
        // Returns true on every call once both bits are set; when params[38] is 1 it also sets
        // ADVENTURE_AI_NORMAL, ADVENTURE_SPR_SELECTED and state 0, unless ADVENTURE_SPR_SELECTED
        // is already set.
        if (doneFlags == 3) {
            // 既不寻路，也不显示目标标记，寻路动作结束。
            if (params[38] == 1) { // 寻路停止
                if (!hasFlag(ADVENTURE_SPR_SELECTED)) {
                    setFlag(ADVENTURE_AI_NORMAL);
                    setFlag(ADVENTURE_SPR_SELECTED);

                    setState((short) 0);
                }
            }
            return true;
        }
        return false;
    }

    public final void beginStep() {
        // The marker is shown only when both marker values are above -1 and its bit is still
        // clear; otherwise the bit is set at once so checkDone need not wait for it.
        showMarker = params[43] > -1 && params[44] > -1
                && (doneFlags & 1) == 0;
        if (!showMarker) {
            doneFlags |= 1;
        }

        // 寻路
        awaitingTarget = params[42] > -1 && (doneFlags & 2) == 0;
        if (awaitingTarget) {
            // 开始寻路
            setAnimation((short) params[42]);
            setFlag(ADVENTURE_AI_NORMAL);
        } else {
            doneFlags |= 2;
        }
        // pendingDone guards the path start, so a later beginStep does not restart the path or
        // force state 9 again.
        if (!pendingDone && params[45] > -1) {
            // 开始寻路
            startPath(params[45]);	//找路径

            setFlag(ADVENTURE_SPR_SELECTED);

            setState((short) 9);

            pendingDone = true;
        }
        finished = true;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 绘制寻路坐标标记
    /////////////////////////////////////////////////////////////////////////////////
    public final void paint(Graphics g) {
        super.paint(g);

        paintMarker(g);
    }

    public final void paintMarker(Graphics g) {
        if (!showMarker) {
            return;
        }
        // The marker is one static Cursor shared across units, created lazily from this unit's
        // params and cleared in die().
        if (Unit.marker == null) {
            Unit.marker = new Cursor(params[43],
                    params[44]);
        }
        // Completion is checked against the region saved on the previous call; when done the
        // marker is hidden and bit 1 set, otherwise it is drawn at the unit's world position minus
        // the camera offset.
        if (lastRegion != null
                && lastRegion.isComplete(params[44],
                Unit.marker.getFrame())) {
            setFlag(ADVENTURE_AI_NORMAL);
            showMarker = false;
            doneFlags |= 1;
            checkDone();
            return;
        } else {
            Unit.marker.draw(g, attrs[8]
                            - GameCanvas.camera.getOffsetX(),
                    attrs[9]
                            - GameCanvas.camera.getOffsetY());
        }
        lastRegion = Unit.marker.currentAnimation();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // 处理寻路相关
    /////////////////////////////////////////////////////////////////////////////////
    public boolean update() {
        // While the script is unfinished the parent update is skipped entirely and true is
        // returned.
        if (!finished) {
            // 收尾动作
            updateScript();
            return true;
        }

        boolean ret = super.update();
        if (!ret) {
            // When the parent update reports nothing done and attrs[3] is 9, the unit takes one
            // path step per update.
            switch (attrs[3]) {
                case 9:
                    stepPath();
                    ret = true;
                    break;

                default:
                    break;
            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 死亡处理
    ///////////////////////////////////////////////////////////////////////////
    public void die() {
        super.die();
        // An unfinished script is ended on death: the script timer is reset and any running
        // cutscene is skipped.
        if (isActive()) {
            if (!finished) {
                // 打断
                finished = true;
                GameCanvas.scriptTimer = 0;

                if (Cutscene.current != null) {
                    Cutscene.current.skip();
                }
            }
            // With no quests the method returns here, before Unit.marker is cleared.
            if (GameCanvas.player.quests.size() <= 0) {
                return;
            }
            if (params[26] > 0 && GameCanvas.player.quests.containsKey(QuestData.keys[params[26]])) {
                final Quest qs = (Quest) GameCanvas.player.quests.get(QuestData.keys[params[26]]);
                // A kill counts when this unit's type params[9] matches column 0 of the quest's
                // table row and column 1 sets a target; e.g. with a target of 5, the fifth kill
                // shows 5/5 and sets status 99.
                if (params[9] == QuestData.table[qs.getId()][0]) {
                    if (QuestData.table[qs.getId()][1] > 0 && qs.getStatus() != 99) {
                        qs.progress[3]++;
                        QuestData.showMessage(new StringBuffer().append(
                                "已消灭").append(UnitData.names[params[9]][0]).append(
                                "：").append(qs.progress[3]).append("/").append(QuestData.table[qs
                                .getId()][1]).toString());

                        if (qs.progress[3] >= QuestData.table[qs.getId()][1]) {
                            qs.setStatus((byte) 99);
                            QuestData.showMessage("任务完成");
                        }
                    }
                    // While progress[4] is below column 5, each kill spawns a unit of the column 4
                    // type at the tile's corner plus one pixel; e.g. x 37 on 16-pixel tiles gives
                    // 33. progress[4] is not changed here.
                    if (QuestData.table[qs.getId()][5] > 0 && qs.progress[4] < QuestData.table[qs.getId()][5]) {
                        int tx = attrs[8] / GameCanvas.map.tileWidth * GameCanvas.map.tileWidth
                                + 1;
                        int ty = attrs[9] / GameCanvas.map.tileHeight * GameCanvas.map.tileHeight
                                + 1;

                        Unit o = Spawner.spawn((byte) 1,
                                QuestData.table[qs.getId()][4], 1);

                        if (o != null) {
                            o.setPosition(tx, ty);
                        }
                    }

                }
            }
        }

        Unit.marker = null;
    }

    public final void startPath(int pathId) {
        if (pathState == null) {
            // Allocated once and reused by later paths.
            pathState = new short[12];
        }

        // Starts at segment 0, node 1; node pair 0 of an offset table is never a target, since
        // every call passes 1 or the current node plus one.
        computePath(pathId, 0, 1);

        // Repeat count for the first segment, from column 1 of the path row.
        pathState[2] = PathData.paths[pathId][pathState[0]][1];
        pathState[9] = 0;
        pathState[10] = attrs[7];
    }

    /**
     * 根据路径ID以及当前位置计算寻路状态参数.
     */
    public final void computePath(int pathId, int pathIndex, int nodeIndex) {
        pathState[1] = (short) PathData.paths[pathId].length;
        pathState[0] = (short) pathIndex;
        pathState[4] = PathData.paths[pathId][pathState[0]][0]; // dirId
        pathState[3] = (short) nodeIndex;

        // Snaps the position to its tile centre: with 16-pixel tiles, x 37 becomes 32 + 8 = 40.
        pathState[5] = (short) (attrs[8] / GameCanvas.map.tileWidth
                * GameCanvas.map.tileWidth + (GameCanvas.map.tileWidth >> 1)); // x
        pathState[6] = (short) (attrs[9] / GameCanvas.map.tileHeight
                * GameCanvas.map.tileHeight + (GameCanvas.map.tileHeight >> 1)); // y

        // The target is the tile centre plus the node's offset pair from the table in
        // pathState[4].
        final int nx = pathState[5] + PathData.offsets[pathState[4]][pathState[3] << 1];
        final int ny = pathState[6] + PathData.offsets[pathState[4]][(pathState[3] << 1) + 1];

        // 朝向下一格
        int direction = directionTo(nx, ny, 0);
        // When directionTo returns 15 the facing is left as it is.
        if (direction != 15) {
            setDirection(direction);
        }

        int ntx = nx / GameCanvas.map.tileWidth * GameCanvas.map.tileWidth + (GameCanvas.map.tileWidth >> 1);
        int nty = ny / GameCanvas.map.tileHeight * GameCanvas.map.tileHeight + (GameCanvas.map.tileHeight >> 1);
        // The angle is taken with y negated, since screen y grows downward, and the y step is
        // negated back; params[16] gives the step length.
        int da = Geometry.angle(ntx - attrs[8],
                -(nty - attrs[9]));
        pathState[7] = (short) Geometry.projectX(params[16],
                da); // sx
        pathState[8] = (short) -Geometry.projectY(params[16],
                da); // sy

        // Reads the segment animation from the path in params[45] rather than pathId; beginStep
        // passes params[45], so both agree there.
        pathState[11] = PathData.paths[params[45]][pathState[0]][2]; // frameId
    }

    /**
     * 沿路径移动一步.
     */
    public void stepPath() {
        if (pathState == null) {
            return;
        }
        if (attrs[7] != pathState[11]) {
            setAnimation((short) pathState[11]);
        }

        final int nx = pathState[5] + PathData.offsets[pathState[4]][pathState[3] << 1];
        final int ny = pathState[6] + PathData.offsets[pathState[4]][(pathState[3] << 1) + 1];
        // Shifting by 4 divides by 16, giving the 16-pixel cell that holds the target.
        int nbx = nx >> 4;
        int nby = ny >> 4;

        short x = attrs[8];
        short y = attrs[9];

        // Lifts the layer-2 value from the old position and writes it back at the final position,
        // so that value moves with the unit.
        short cid = (short) GameCanvas.map.getLayer((byte) 2, x, y);
        GameCanvas.map.setLayer((byte) 2, x, y, (byte) -1);

        attrs[8] += pathState[7];
        attrs[9] += pathState[8];
        // A move onto a tile whose type is non-zero is undone.
        if (GameCanvas.map.getTileType(attrs[8], attrs[9]) != 0) {
            attrs[8] = x;
            attrs[9] = y;
        }
        GameCanvas.map.setLayer((byte) 2, attrs[8], attrs[9],
                (byte) cid);

        int tx = attrs[8] >> 4;
        int ty = attrs[9] >> 4;

        // Once the unit is in the target's cell it advances: to the next node, or at the table's
        // end it repeats the segment or moves to the next one.
        if (tx == nbx && ty == nby) { // 下一格

            // Node count is half the table length; e.g. 8 values give 4 nodes, and reaching node 3
            // ends the segment.
            int len = PathData.offsets[pathState[4]].length >> 1;

            if (pathState[3] + 1 >= len) { // 下一条

                // A repeat count of n runs a segment n times: 2 restarts it once and then moves
                // on, while 0 or 1 moves on after one run.
                if (--pathState[2] <= 0) { // 重复

                    if (pathState[0] + 1 >= pathState[1]) {
                        pathState[9] = 1;
                    } else {
                        computePath(params[45],
                                pathState[0] + 1, 1);
                        pathState[2] = PathData.paths[params[45]][pathState[0]][1];
                    }
                } else {
                    computePath(params[45], pathState[0], 1);
                }
            } else {
                computePath(params[45], pathState[0], pathState[3] + 1);
            }
        }
        // After the last segment the path id is cleared and the unit returned to state 0, if it is
        // still active.
        if (pathState[9] == 1) {
            if (isActive()) {
                params[45] = -1;

                setState((short) 0);
            }
        }
    }
}
