/**
 * Executes one instruction of an ItemList per call to run. The list's pc field is the program
 * counter, code holds opcodes and operand slots, registers holds integer registers and strings
 * holds strings.
 */
public class Interpreter {
    private int status;
    private Renderer handler;
    /**
     * Loaded list, replaced by setProgram and loadProgram and cleared by the End opcode. run
     * executes whichever list it is passed and never reads this field, yet End clears it even when
     * a different list was the one running.
     */
    public ItemList program;
	
    /**
     * Status is not set here, so it starts at the int default 0 and run does nothing until
     * setStatus(3) is called. A null renderer passed here also keeps run inert for the life of
     * this object, because handler is assigned nowhere else.
     */
    public Interpreter (Renderer renderer) {
        handler=renderer;
    }
	
    /**
     * Stores the reference as given without resetting its pc or registers, so a list that stopped
     * part way keeps its pc and continues from there on the next run.
     */
    public void setProgram (ItemList list) {
        program=list;
    }
	
    /**
     * Any int is accepted; run only proceeds for 3, and the End opcode is the only place in this
     * class that changes the value, setting it to 1.
     */
    public void setStatus (int newStatus)
    {
        status=newStatus;
    }
	
    /**
     * Lets a caller see when End has moved status from 3 to 1 and the script has finished.
     */
    public int getStatus ()
    {
        return(status);
    }

    /**
     * The old reference is dropped before collection is requested, so the previous list can be
     * reclaimed before the new one is built; System.gc is only a request. If loadScript throws,
     * program is left null rather than holding the old list.
     */
    public void loadProgram (String path) {
        program=null;
        System.gc();
        program=ResourceLoader.loadScript (path);
    }

    /**
     * Builds a list from the path without storing it in program and without touching status, so
     * the caller decides which list run receives and when.
     */
    public ItemList compile (String path) {
        return(ResourceLoader.loadScript (path));
    }

    /**
     * Each call decodes exactly one instruction at script.code[script.pc], performs it and
     * moves script.pc to the next instruction. The caller must call run repeatedly to advance
     * the program. An unknown opcode matches no case, so pc is left unchanged and every later
     * call sees the same opcode again.
     */
    public void run (ItemList script) {


        // only executes while the status is 3 (running)
        if(script==null || handler==null || status!=3) {
            // Returning here leaves pc unchanged, so the pending instruction executes on a later
            // call once status is 3 again.
            return;
        }

        // The opcode goes to standard output on every executed step before dispatch, so opcodes
        // that match no case are printed as well.
        System.out.println(script.code[script.pc]);
        // Cases write results only into registers and move pc; code and strings are read and never
        // changed here.
        switch(script.code[script.pc])
        {
            // Absolute jump: the next slot holds the target index itself, not a register index, so
            // no lookup in registers is done.
            case -5://GoTo
                // For example, at pc 7 with code[8] equal to 30, pc becomes 30. A target equal to
                // the current pc makes the same GoTo execute on every call.
                script.pc=script.code[script.pc+1];
                break;
            // One-slot instruction with no operands and no handler call; like Nop it only steps pc
            // by one.
            case -4:
                script.pc++;
                break;
            case -2://Nop
                script.pc++;
                break;
            // If is five slots wide: opcode, register of a, comparison code, register of b, jump
            // target. For example, at pc 10 with a equal to b under -10, pc becomes 15.
            // Otherwise it becomes the raw target in slot 14.
            case -1://If
                // All four operands are read before branching and pc is untouched until a
                // comparison decides, so an out-of-range slot or register index throws with pc
                // still on the If opcode.
                int a=script.registers[script.code[script.pc+1]];
                short comparison=script.code[script.pc+2];
                int b=script.registers[script.code[script.pc+3]];
                // Like GoTo's operand, this is an absolute index into code, not a register index.
                short elseTarget=script.code[script.pc+4];
                // condition true: continue after the operands, else jump to elseTarget
                switch(comparison)
                {
                    case -10:
                        if(a==b)
                        {
                            script.pc+=5;
                        }else{
                            script.pc=elseTarget;
                        }
                    break;
                    case -11:
                        if(a!=b)
                        {
                            script.pc+=5;
                        }else{
                            script.pc=elseTarget;
                        }
                    break;
                    // Both -12 and -13 are strict: with a and b both 4, the test fails and pc
                    // jumps to elseTarget.
                    case -12:
                        if(a>b)
                        {
                            script.pc+=5;
                        }else{
                            script.pc=elseTarget;
                        }
                    break;
                    case -13:
                        if(a<b)
                        {
                            script.pc+=5;
                        }else{
                            script.pc=elseTarget;
                        }
                    break;
                }
            // A comparison code other than -10, -11, -12 or -13 matches no inner case, so pc stays
            // on the If opcode and the same If is decoded again on the next call.
            break;

            // Two-slot instructions with a lookup: the operand slot is an index into strings or registers,
            // never the value itself.
            case -20://Run Script
                // At pc 30 with code[31] equal to 2, strings[2] is passed to the handler and pc
                // becomes 32.
                handler.runScript(script.strings[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            case -21:
                handler.playSound(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            case -23://Play Music Track
                handler.playMusicTrack(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            case -24://Stop Music
                // Unlike the other setters, this passes the operand's position in code, not the
                // stored value and not a register. At pc 20 the handler receives 21.
                handler.stopMusic(script.pc+1);
                // The width is still two slots like its neighbours, so the next instruction starts
                // at pc+2 even though the operand's contents are never read.
                script.pc+=2;
            break;
            case -25:
                handler.startGridFade(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            case -26:
                handler.waitSeconds(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            case -27:
                handler.waitFrames(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;

            // Instructions that write a result follow this layout: opcode, input register indices,
            // then the destination register index as the last slot. The result is stored in registers at
            // that index.
            case -30:
                  // Three slots. At pc 40, code[41] names the register holding the key and
                  // code[42] names the destination register; pc ends at 43.
                  script.pc++;
                  int key=script.registers[script.code[script.pc]];
                  script.pc++;
                  // Java evaluates the destination index from code before calling getKeyState, so
                  // the register written is fixed by that slot before the handler runs.
                  script.registers[script.code[script.pc]]=handler.getKeyState(key);
                  script.pc++;
            break;
            case -31:
                handler.selectImage(script.registers[script.code[script.pc+1]]);
                script.pc+=2;
            break;
            // Six slots: four integer registers (box mode, speaker sprite id, speaker tile x and y)
            // followed by one string index.
            case -100:
                  // pc steps one slot before each read, so after showDialogue pc sits on the
                  // string slot and the last increment makes the width six. If a read throws, pc
                  // is left on the slot that failed rather than on the opcode.
                  script.pc++;
                  int boxMode=script.registers[script.code[script.pc]];
                  script.pc++;
                  int speakerId=script.registers[script.code[script.pc]];
                  script.pc++;
                  int speakerTileX=script.registers[script.code[script.pc]];
                  script.pc++;
                  int speakerTileY=script.registers[script.code[script.pc]];
                  script.pc++;
                  String boxText=script.strings[script.code[script.pc]];
                  handler.showDialogue(boxMode,speakerId,speakerTileX,speakerTileY,boxText);
                  script.pc++;
            break;
            // Six slots: one integer register, three string indices and a destination register
            // for the result of saveRecord.
            case -102:
                  script.pc++;
                  int saveSlot=script.registers[script.code[script.pc]];
                  script.pc++;
                  String saveFile=script.strings[script.code[script.pc]];
                  script.pc++;
                  String saveName=script.strings[script.code[script.pc]];
                  script.pc++;
                  String saveMessage=script.strings[script.code[script.pc]];
                  script.pc++;
                  // At pc 80 the destination index is code[85] and pc finishes at 86, after
                  // saveRecord has returned.
                  script.registers[script.code[script.pc]]=handler.saveRecord(saveSlot,saveFile,saveName,saveMessage);
                  script.pc++;
            break;
            case -101:
              // -101, -108 and -200 each take one string index and are two slots wide.
              handler.showNotice(script.strings[script.code[script.pc+1]]);
              script.pc+=2;
            break;
            case -108:
              handler.showCaption(script.strings[script.code[script.pc+1]]);
              script.pc+=2;
            break;
            case -200:
              handler.loadMap(script.strings[script.code[script.pc+1]]);
              script.pc+=2;
            break;
            case -201:
            // -201 to -203 share a three-slot layout of two register operands, x or column first,
            // and call the handler only after both have been read.
            script.pc++;
            int panX=script.registers[script.code[script.pc]];
            script.pc++;
            int panY=script.registers[script.code[script.pc]];
            handler.panCamera(panX,panY);
            script.pc++;
            break;
            case -202:
            script.pc++;
            int markCol=script.registers[script.code[script.pc]];
            script.pc++;
            int markRow=script.registers[script.code[script.pc]];
            handler.markTile(markCol,markRow);
            script.pc++;
            break;
            case -203:
            script.pc++;
            int unmarkCol=script.registers[script.code[script.pc]];
            script.pc++;
            int unmarkRow=script.registers[script.code[script.pc]];
            handler.unmarkTile(unmarkCol,unmarkRow);
            script.pc++;
            break;
            case -204:
            script.pc++;
            // The string index comes first here, then the x and y registers; four slots in all, so
            // pc ends three past the opcode plus one.
            String tileScript=script.strings[script.code[script.pc]];
            script.pc++;
            int scriptTileX=script.registers[script.code[script.pc]];
            script.pc++;
            int scriptTileY=script.registers[script.code[script.pc]];
            handler.addTileScript(tileScript, scriptTileX, scriptTileY);
            script.pc++;
            break;
            case -205:
            script.pc++;
            int removedScriptX=script.registers[script.code[script.pc]];
            script.pc++;
            int removedScriptY=script.registers[script.code[script.pc]];
            handler.removeTileScript(removedScriptX,removedScriptY);
            script.pc++;
            break;
            // -206 and -207 are five slots each: mode, sprite id, x and y registers, in the same
            // order for adding and removing.
            case -206:
            script.pc++;
            int addMode=script.registers[script.code[script.pc]];
            script.pc++;
            int addSpriteId=script.registers[script.code[script.pc]];
            script.pc++;
            int addX=script.registers[script.code[script.pc]];
            script.pc++;
            int addY=script.registers[script.code[script.pc]];
            handler.addMapObject(addMode,addSpriteId,addX,addY);
            script.pc++;
            break;
            case -207:
            script.pc++;
            int removeMode=script.registers[script.code[script.pc]];
            script.pc++;
            int removeSpriteId=script.registers[script.code[script.pc]];
            script.pc++;
            int removeX=script.registers[script.code[script.pc]];
            script.pc++;
            int removeY=script.registers[script.code[script.pc]];
            handler.removeMapObject(removeMode,removeSpriteId,removeX,removeY);
            script.pc++;
            break;
            // -300 and -305 use the same three-slot layout of direction then tile count and differ
            // only in which handler method receives them.
            case -300:
                script.pc++;
                int leaderWalkDirection=script.registers[script.code[script.pc]];
                script.pc++;
                int leaderWalkTiles=script.registers[script.code[script.pc]];
                handler.walkLeaderAndWait(leaderWalkDirection,leaderWalkTiles);
                script.pc++;
            break;
            case -301:
            // The single-register instructions from -301 to -310, apart from -304, are two slots:
            // step to the operand, pass that register's value, then step past it.
            script.pc++;
            handler.setLeaderSpeed(script.registers[script.code[script.pc]]);
            script.pc++;
            break;
            case -302:
                script.pc++;
                handler.faceLeader(script.registers[script.code[script.pc]]);
                script.pc++;
            break;
            case -303:
                  script.pc++;
                  int leaderX=script.registers[script.code[script.pc]];
                  script.pc++;
                  int leaderY=script.registers[script.code[script.pc]];
                  handler.setLeaderPosition(leaderX,leaderY);
                  script.pc++;
            break;
            // After the increment, pc already points at the operand slot, so the handler
            // receives that position rather than a register value or the raw slot contents.
            // Compare -24, which passes the same kind of position without first stepping.
            case -304:
              script.pc++;
              // At pc 50 the handler receives 51 and pc ends at 52; code[51] itself is never read.
              handler.addLeaderToMap(script.pc);
              script.pc++;
            break;
            case -305:
              script.pc++;
              int leaderMoveDirection=script.registers[script.code[script.pc]];
              script.pc++;
              int leaderMoveTiles=script.registers[script.code[script.pc]];
              handler.walkLeader(leaderMoveDirection,leaderMoveTiles);
              script.pc++;
            break;
            case -306:
                script.pc++;
                handler.recruitFighter(script.registers[script.code[script.pc]]);
                script.pc++;
            break;
            case -307:
              script.pc++;
              handler.addToBattleSlots(script.registers[script.code[script.pc]]);
              script.pc++;
            break;
            case -308:
              script.pc++;
              handler.removeFromBattleSlots(script.registers[script.code[script.pc]]);
              script.pc++;
            break;
            case -309:
              script.pc++;
              handler.dismissFighter(script.registers[script.code[script.pc]]);
              script.pc++;
            break;
            case -310:
              script.pc++;
              handler.setLeaderStance(script.registers[script.code[script.pc]]);
              script.pc++;
            break;
            // -311 is four slots: unit, item id and equipment slot registers. -312 and -313 each
            // have two register operands and are three slots.
            case -311:
              script.pc++;
              int equipUnit=script.registers[script.code[script.pc]];
              script.pc++;
              int equipItemId=script.registers[script.code[script.pc]];
              script.pc++;
              int equipSlot=script.registers[script.code[script.pc]];
              handler.equipItem(equipUnit,equipItemId,equipSlot);
              script.pc++;
            break;
            case -312:
              script.pc++;
              int unequipUnit=script.registers[script.code[script.pc]];
              script.pc++;
              int unequipSlot=script.registers[script.code[script.pc]];
              handler.unequipItem(unequipUnit,unequipSlot);
              script.pc++;
            break;
            case -313:
              script.pc++;
              int titleUnit=script.registers[script.code[script.pc]];
              script.pc++;
              int titleIndex=script.registers[script.code[script.pc]];
              handler.applyTitle(titleUnit,titleIndex);
              script.pc++;
            break;


            // Six slots: five integer registers passed in order to walkNpcAndWait.
            case -402://Walk NPC And Wait
              // At pc 100 the operands sit in code[101] to code[105] and pc finishes at 106.
              script.pc++;
              int npcWalkId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcWalkX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcWalkY=script.registers[script.code[script.pc]];
              script.pc++;
              int npcWalkDirection=script.registers[script.code[script.pc]];
              script.pc++;
              int npcWalkTiles=script.registers[script.code[script.pc]];
              handler.walkNpcAndWait(npcWalkId,npcWalkX,npcWalkY,npcWalkDirection,npcWalkTiles);
              script.pc++;
            break;
            // -403, -404 and -406 share a five-slot layout: NPC id, x and y registers, then one
            // value register holding a direction, a timeout or a speed.
            case -403://Face NPC
              script.pc++;
              int npcFaceId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcFaceX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcFaceY=script.registers[script.code[script.pc]];
              script.pc++;
              int npcFaceDirection=script.registers[script.code[script.pc]];
              handler.faceNpc(npcFaceId,npcFaceX,npcFaceY,npcFaceDirection);
              script.pc++;
            break;
            case -404://Set NPC State
              script.pc++;
              int npcTimeoutId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcTimeoutX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcTimeoutY=script.registers[script.code[script.pc]];
              script.pc++;
              int npcTimeout=script.registers[script.code[script.pc]];
              handler.setNpcState(npcTimeoutId,npcTimeoutX,npcTimeoutY,npcTimeout);
              script.pc++;
            break;
            // Same six-slot layout as -402; only the handler method differs.
            case -405://Walk NPC
              script.pc++;
              int npcMoveId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcMoveX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcMoveY=script.registers[script.code[script.pc]];
              script.pc++;
              int npcMoveDirection=script.registers[script.code[script.pc]];
              script.pc++;
              int npcMoveTiles=script.registers[script.code[script.pc]];
              handler.walkNpc(npcMoveId, npcMoveX, npcMoveY,npcMoveDirection,npcMoveTiles);
              script.pc++;
            break;
            case -406://Set NPC Speed
              script.pc++;
              int npcSpeedId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcSpeedX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcSpeedY=script.registers[script.code[script.pc]];
              script.pc++;
              int npcSpeed=script.registers[script.code[script.pc]];
              handler.setNpcSpeed(npcSpeedId,npcSpeedX,npcSpeedY,npcSpeed);
              script.pc++;
            break;
            case -409:
              script.pc++;
              handler.markBoxOpened(script.registers[script.code[script.pc]]);
              script.pc++;
            break;



            // Five slots: three registers for id, x and y, then a string index for the script
            // path.
            case -410://Set NPC Script
              script.pc++;
              int npcScriptId=script.registers[script.code[script.pc]];
              script.pc++;
              int npcScriptX=script.registers[script.code[script.pc]];
              script.pc++;
              int npcScriptY=script.registers[script.code[script.pc]];
              script.pc++;
              String npcScriptPath=script.strings[script.code[script.pc]];
              handler.setNpcScript(npcScriptId,npcScriptX,npcScriptY,npcScriptPath);
              script.pc++;
            break;

            // One slot with no operands; pc moves past the opcode before startMapBattle is called,
            // so the next call decodes the following instruction.
            case -500:
                script.pc++;
                handler.startMapBattle();
            break;

            // Three slots: the enemy level register and the enemy slot register.
            case -501:
                script.pc++;
                int enemyLevel=script.registers[script.code[script.pc]];
                script.pc++;
                int enemySlot=script.registers[script.code[script.pc]];
                handler.startBattle(enemyLevel,enemySlot);
                script.pc++;
            break;

            // The handler is called before pc moves, the reverse order of -500, and status is not
            // changed here; pc still ends one slot further on.
            case -502:
                handler.suspendScript();
                script.pc++;
            break;

            // Four slots: item id and amount registers, then the destination register that receives
            // giveItem's result.
            case -600:
                script.pc++;
                int giveItemId=script.registers[script.code[script.pc]];
                script.pc++;
                int giveAmount=script.registers[script.code[script.pc]];
                script.pc++;
                // At pc 60 the result of giveItem goes to registers[code[63]] and pc ends at 64.
                script.registers[script.code[script.pc]]=handler.giveItem(giveItemId, giveAmount);
                script.pc++;
            break;
            // Three slots: the item id register and the count register.
            case -601:
                script.pc++;
                int takeItemId=script.registers[script.code[script.pc]];
                script.pc++;
                int takeCount=script.registers[script.code[script.pc]];
                // takeItem's result is not stored, so unlike -600 there is no destination slot and
                // the width is three.
                handler.takeItem(takeItemId, takeCount);
                script.pc++;
            break;
            // -602, -700 and -707 are three slots: one input register, then the destination
            // register for the handler's result.
            case -602:
                script.pc++;
                int countItemId=script.registers[script.code[script.pc]];
                script.pc++;
                script.registers[script.code[script.pc]]=handler.countItem(countItemId);
                script.pc++;
            break;


            case -700:
                script.pc++;
                int flagIndex=script.registers[script.code[script.pc]];
                script.pc++;
                script.registers[script.code[script.pc]]=handler.getFlag(flagIndex);
                script.pc++;
            break;

            // Only one register value is passed to setFlag; there is no second operand, so the
            // width is two.
            case -701:
                script.pc++;
                handler.setFlag(script.registers[script.code[script.pc]]);
                script.pc++;
            break;

            case -705:
                script.pc++;
                handler.setLogText(script.strings[script.code[script.pc]]);
                script.pc++;
            break;

            case -706:
                script.pc++;
                handler.setBlendMode(script.registers[script.code[script.pc]]);
                script.pc++;
            break;

            case -707:
                script.pc++;
                int tcwidthid=script.registers[script.code[script.pc]];
                script.pc++;
                script.registers[script.code[script.pc]]=handler.getCharWidth(tcwidthid);
                script.pc++;
            break;

            // -802 and -803 follow the two-slot single-register layout.
            case -802:
                script.pc++;
                handler.setBlinking(script.registers[script.code[script.pc]]);
                script.pc++;
            break;

            case -803:
                script.pc++;
                handler.setShaking(script.registers[script.code[script.pc]]);
                script.pc++;
            break;


            // -900 and -903 take one string index and are two slots; -901 and -904 have no
            // operands and are one slot wide.
            case -900:
                script.pc++;
                handler.loadPicture(script.strings[script.code[script.pc]]);
                script.pc++;
            break;

            case -901:
                handler.releasePicture();
                script.pc++;
            break;

            // Three slots: the icon x and y registers.
            case -902:
                script.pc++;
                int iconX=script.registers[script.code[script.pc]];
                script.pc++;
                int iconY=script.registers[script.code[script.pc]];
                handler.showPicture(iconX,iconY);
                script.pc++;
            break;

            case -903:
                script.pc++;
                handler.loadAnimation(script.strings[script.code[script.pc]]);
                script.pc++;
            break;

            case -904:
                handler.releaseAnimation();
                script.pc++;
            break;

            // Five slots: four integer registers.
            case -905:
                // At pc 120 the operands are code[121] to code[124], read as x, y, index and
                // frame, and pc ends at 125.
                script.pc++;
                int animX=script.registers[script.code[script.pc]];
                script.pc++;
                int animY=script.registers[script.code[script.pc]];
                script.pc++;
                int animIndex=script.registers[script.code[script.pc]];
                script.pc++;
                int animFrame=script.registers[script.code[script.pc]];
                handler.showAnimation(animX,animY,animIndex,animFrame);
                script.pc++;
            break;

            // Four slots: two integer registers and a string index.
            case -906:
                // The string index is last here, unlike -204, where it comes first.
                script.pc++;
                int captionX=script.registers[script.code[script.pc]];
                script.pc++;
                int captionY=script.registers[script.code[script.pc]];
                script.pc++;
                String captionText=script.strings[script.code[script.pc]];
                handler.showPictureCaption(captionX,captionY,captionText);
                script.pc++;
            break;


            case -1001:
                script.pc++;
                handler.setAntialias(script.registers[script.code[script.pc]]);
                script.pc++;
            break;

            // Two slots with no input: the only operand is the destination register for getWidth's
            // result.
            case -1002:
                script.pc++;
                script.registers[script.code[script.pc]]=handler.getWidth();
                script.pc++;
            break;

            // pc is reset rather than advanced, so passing the same list again restarts it from
            // the first instruction once status is 3. Setting status to 1 makes later calls return
            // early, and endScript is called last, after this state has been cleared.
            case -6://End
                script.pc=0;
                status=1;
                program=null;
                handler.endScript();
            break;
        }
    }

}
