/**
 * Executes one instruction of an ItemList per call to run. The list's size field is used as the
 * program counter, values holds opcodes and operand slots, ids holds integer registers and names
 * holds strings.
 */
public class Interpreter {
    private int status;
    private Renderer handler;
    public ItemList program;
	
    public Interpreter (Renderer renderer) {
        handler=renderer;
    }
	
    public void setProgram (ItemList list) {
        program=list;
    }
	
    public void setStatus (int newStatus)
    {
        status=newStatus;
    }
	
    public int getStatus ()
    {
        return(status);
    }

    /**
     * Clears the old program before loading, so the previous list can be collected before the new
     * one is built. If loading fails, program may stay null.
     */
    public void loadProgram (String path) {
        program=null;
        System.gc();
        program=ResourceLoader.loadScript (path);
    }

    /**
     * Loads a script without installing it as the current program.
     */
    public ItemList compile (String path) {
        return(ResourceLoader.loadScript (path));
    }

    /**
     * Each call decodes exactly one instruction at script.values[script.size], performs it and
     * moves script.size to the next instruction. The caller must call run repeatedly to advance
     * the program. An unknown opcode matches no case, so size is left unchanged and every later
     * call sees the same opcode again.
     */
    public void run (ItemList script) {


        // only executes while the status is 3 (running)
        if(script==null || handler==null || status!=3) {
            return;
        }

        // Prints the opcode of every instruction executed to standard output.
        System.out.println(script.values[script.size]);
        switch(script.values[script.size])
        {
            // Absolute jump: the next slot holds the target index itself, not a register index, so
            // no lookup in ids is done.
            case -5://GoTo
                script.size=script.values[script.size+1];
                break;
            // Opcodes -4 and -2 are both one slot long and only advance the counter.
            case -4:
                script.size++;
                break;
            case -2://Nop
                script.size++;
                break;
            // If is five slots wide: opcode, register of a, comparison code, register of b, jump
            // target. For example, at size 10 with a equal to b under -10, size becomes 15.
            // Otherwise it becomes the raw target in slot 14.
            case -1://If
                int a=script.ids[script.values[script.size+1]];
                short comparison=script.values[script.size+2];
                int b=script.ids[script.values[script.size+3]];
                short elseTarget=script.values[script.size+4];
                // condition true: continue after the operands, else jump to elseTarget
                switch(comparison)
                {
                    // -10 is equal, -11 not equal, -12 greater than and -13 less than. All compare
                    // the register values, not the slot contents.
                    case -10:
                        if(a==b)
                        {
                            script.size+=5;
                        }else{
                            script.size=elseTarget;
                        }
                    break;
                    case -11:
                        if(a!=b)
                        {
                            script.size+=5;
                        }else{
                            script.size=elseTarget;
                        }
                    break;
                    case -12:
                        if(a>b)
                        {
                            script.size+=5;
                        }else{
                            script.size=elseTarget;
                        }
                    break;
                    case -13:
                        if(a<b)
                        {
                            script.size+=5;
                        }else{
                            script.size=elseTarget;
                        }
                    break;
                }
            break;

            // Two-slot instructions with a lookup: the operand slot is an index into names or ids,
            // never the value itself.
            case -20://Run Script
                handler.runScript(script.names[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -21:
                handler.playSound(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -23://Play Music Track
                handler.playMusicTrack(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -24://Stop Music
                // Unlike the other setters, this passes the operand's position in values, not the
                // stored value and not a register. At size 20 the handler receives 21.
                handler.stopMusic(script.size+1);
                script.size+=2;
            break;
            case -25:
                handler.startGridFade(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -26:
                handler.waitSeconds(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -27:
                handler.waitFrames(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;

            // Instructions that write a result follow this layout: opcode, input register indices,
            // then the destination register index as the last slot. The result is stored in ids at
            // that index.
            case -30:
                  script.size++;
                  int key=script.ids[script.values[script.size]];
                  script.size++;
                  script.ids[script.values[script.size]]=handler.getKeyState(key);
                  script.size++;
            break;
            case -31:
                handler.selectImage(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            // Six slots: four integer registers (box mode, speaker sprite id, speaker tile x and y)
            // followed by one string index.
            case -100:
                  script.size++;
                  int boxMode=script.ids[script.values[script.size]];
                  script.size++;
                  int speakerId=script.ids[script.values[script.size]];
                  script.size++;
                  int speakerTileX=script.ids[script.values[script.size]];
                  script.size++;
                  int speakerTileY=script.ids[script.values[script.size]];
                  script.size++;
                  String boxText=script.names[script.values[script.size]];
                  handler.showDialogue(boxMode,speakerId,speakerTileX,speakerTileY,boxText);
                  script.size++;
            break;
            // Six slots: one integer register, three string indices and a destination register
            // for the result of saveRecord.
            case -102:
                  script.size++;
                  int saveSlot=script.ids[script.values[script.size]];
                  script.size++;
                  String saveFile=script.names[script.values[script.size]];
                  script.size++;
                  String saveName=script.names[script.values[script.size]];
                  script.size++;
                  String saveMessage=script.names[script.values[script.size]];
                  script.size++;
                  script.ids[script.values[script.size]]=handler.saveRecord(saveSlot,saveFile,saveName,saveMessage);
                  script.size++;
            break;
            // The script name is handed to the handler. program here is not replaced, and the
            // counter simply moves past the operand.
            case -101:
              handler.showNotice(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -108:
              handler.showCaption(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -200:
              handler.loadMap(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -201:
            script.size++;
            int panX=script.ids[script.values[script.size]];
            script.size++;
            int panY=script.ids[script.values[script.size]];
            handler.panCamera(panX,panY);
            script.size++;
            break;
            case -202:
            script.size++;
            int markCol=script.ids[script.values[script.size]];
            script.size++;
            int markRow=script.ids[script.values[script.size]];
            handler.markTile(markCol,markRow);
            script.size++;
            break;
            case -203:
            script.size++;
            int unmarkCol=script.ids[script.values[script.size]];
            script.size++;
            int unmarkRow=script.ids[script.values[script.size]];
            handler.unmarkTile(unmarkCol,unmarkRow);
            script.size++;
            break;
            case -204:
            script.size++;
            String tileScript=script.names[script.values[script.size]];
            script.size++;
            int scriptTileX=script.ids[script.values[script.size]];
            script.size++;
            int scriptTileY=script.ids[script.values[script.size]];
            handler.addTileScript(tileScript, scriptTileX, scriptTileY);
            script.size++;
            break;
            case -205:
            script.size++;
            int removedScriptX=script.ids[script.values[script.size]];
            script.size++;
            int removedScriptY=script.ids[script.values[script.size]];
            handler.removeTileScript(removedScriptX,removedScriptY);
            script.size++;
            break;
            case -206:
            script.size++;
            int addMode=script.ids[script.values[script.size]];
            script.size++;
            int addSpriteId=script.ids[script.values[script.size]];
            script.size++;
            int addX=script.ids[script.values[script.size]];
            script.size++;
            int addY=script.ids[script.values[script.size]];
            handler.addMapObject(addMode,addSpriteId,addX,addY);
            script.size++;
            break;
            case -207:
            script.size++;
            int removeMode=script.ids[script.values[script.size]];
            script.size++;
            int removeSpriteId=script.ids[script.values[script.size]];
            script.size++;
            int removeX=script.ids[script.values[script.size]];
            script.size++;
            int removeY=script.ids[script.values[script.size]];
            handler.removeMapObject(removeMode,removeSpriteId,removeX,removeY);
            script.size++;
            break;
            case -300:
                script.size++;
                int leaderWalkDirection=script.ids[script.values[script.size]];
                script.size++;
                int leaderWalkTiles=script.ids[script.values[script.size]];
                handler.walkLeaderAndWait(leaderWalkDirection,leaderWalkTiles);
                script.size++;
            break;
            case -301:
            script.size++;
            handler.setLeaderSpeed(script.ids[script.values[script.size]]);
            script.size++;
            break;
            case -302:
                script.size++;
                handler.faceLeader(script.ids[script.values[script.size]]);
                script.size++;
            break;
            case -303:
                  script.size++;
                  int leaderX=script.ids[script.values[script.size]];
                  script.size++;
                  int leaderY=script.ids[script.values[script.size]];
                  handler.setLeaderPosition(leaderX,leaderY);
                  script.size++;
            break;
            // After the increment, size already points at the operand slot, so the handler
            // receives that position rather than a register value or the raw slot contents.
            // Compare -24, which passes the same kind of position without first stepping.
            case -304:
              script.size++;
              handler.addLeaderToMap(script.size);
              script.size++;
            break;
            case -305:
              script.size++;
              int leaderMoveDirection=script.ids[script.values[script.size]];
              script.size++;
              int leaderMoveTiles=script.ids[script.values[script.size]];
              handler.walkLeader(leaderMoveDirection,leaderMoveTiles);
              script.size++;
            break;
            case -306:
                script.size++;
                handler.recruitFighter(script.ids[script.values[script.size]]);
                script.size++;
            break;
            case -307:
              script.size++;
              handler.addToBattleSlots(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -308:
              script.size++;
              handler.removeFromBattleSlots(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -309:
              script.size++;
              handler.dismissFighter(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -310:
              script.size++;
              handler.setLeaderStance(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -311:
              script.size++;
              int equipUnit=script.ids[script.values[script.size]];
              script.size++;
              int equipItemId=script.ids[script.values[script.size]];
              script.size++;
              int equipSlot=script.ids[script.values[script.size]];
              handler.equipItem(equipUnit,equipItemId,equipSlot);
              script.size++;
            break;
            case -312:
              script.size++;
              int unequipUnit=script.ids[script.values[script.size]];
              script.size++;
              int unequipSlot=script.ids[script.values[script.size]];
              handler.unequipItem(unequipUnit,unequipSlot);
              script.size++;
            break;
            case -313:
              script.size++;
              int titleUnit=script.ids[script.values[script.size]];
              script.size++;
              int titleIndex=script.ids[script.values[script.size]];
              handler.applyTitle(titleUnit,titleIndex);
              script.size++;
            break;


            // Six slots: five integer registers passed in order to walkNpcAndWait.
            case -402://Walk NPC And Wait
              script.size++;
              int npcWalkId=script.ids[script.values[script.size]];
              script.size++;
              int npcWalkX=script.ids[script.values[script.size]];
              script.size++;
              int npcWalkY=script.ids[script.values[script.size]];
              script.size++;
              int npcWalkDirection=script.ids[script.values[script.size]];
              script.size++;
              int npcWalkTiles=script.ids[script.values[script.size]];
              handler.walkNpcAndWait(npcWalkId,npcWalkX,npcWalkY,npcWalkDirection,npcWalkTiles);
              script.size++;
            break;
            // -403, -404 and -406 are each five slots long: four integer registers.
            case -403://Face NPC
              script.size++;
              int npcFaceId=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceX=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceY=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceDirection=script.ids[script.values[script.size]];
              handler.faceNpc(npcFaceId,npcFaceX,npcFaceY,npcFaceDirection);
              script.size++;
            break;
            case -404://Set NPC State
              script.size++;
              int npcTimeoutId=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeoutX=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeoutY=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeout=script.ids[script.values[script.size]];
              handler.setNpcState(npcTimeoutId,npcTimeoutX,npcTimeoutY,npcTimeout);
              script.size++;
            break;
            // Six slots: five integer registers.
            case -405://Walk NPC
              script.size++;
              int npcMoveId=script.ids[script.values[script.size]];
              script.size++;
              int npcMoveX=script.ids[script.values[script.size]];
              script.size++;
              int npcMoveY=script.ids[script.values[script.size]];
              script.size++;
              int npcMoveDirection=script.ids[script.values[script.size]];
              script.size++;
              int npcMoveTiles=script.ids[script.values[script.size]];
              handler.walkNpc(npcMoveId, npcMoveX, npcMoveY,npcMoveDirection,npcMoveTiles);
              script.size++;
            break;
            case -406://Set NPC Speed
              script.size++;
              int npcSpeedId=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeedX=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeedY=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeed=script.ids[script.values[script.size]];
              handler.setNpcSpeed(npcSpeedId,npcSpeedX,npcSpeedY,npcSpeed);
              script.size++;
            break;
            case -409:
              script.size++;
              handler.markBoxOpened(script.ids[script.values[script.size]]);
              script.size++;
            break;



            // Five slots: three integer registers followed by a string index.
            case -410://Set NPC Script
              script.size++;
              int npcScriptId=script.ids[script.values[script.size]];
              script.size++;
              int npcScriptX=script.ids[script.values[script.size]];
              script.size++;
              int npcScriptY=script.ids[script.values[script.size]];
              script.size++;
              String npcScriptPath=script.names[script.values[script.size]];
              handler.setNpcScript(npcScriptId,npcScriptX,npcScriptY,npcScriptPath);
              script.size++;
            break;

            // Unlike -502, this advances by only one slot even though it is a separate opcode. A
            // following operand slot, if any, is then decoded as the next opcode.
            case -500:
                script.size++;
                handler.startMapBattle();
            break;

            // Three slots: the enemy level register and the enemy slot register.
            case -501:
                script.size++;
                int enemyLevel=script.ids[script.values[script.size]];
                script.size++;
                int enemySlot=script.ids[script.values[script.size]];
                handler.startBattle(enemyLevel,enemySlot);
                script.size++;
            break;

            case -502:
                handler.suspendScript();
                script.size++;
            break;

            // Four slots: item id and amount registers, then the destination register that receives
            // giveItem's result.
            case -600:
                script.size++;
                int giveItemId=script.ids[script.values[script.size]];
                script.size++;
                int giveAmount=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.giveItem(giveItemId, giveAmount);
                script.size++;
            break;
            // Three slots: the item id register and the count register.
            case -601:
                script.size++;
                int takeItemId=script.ids[script.values[script.size]];
                script.size++;
                int takeCount=script.ids[script.values[script.size]];
                handler.takeItem(takeItemId, takeCount);
                script.size++;
            break;
            // Three slots: an input register and a destination register.
            case -602:
                script.size++;
                int countItemId=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.countItem(countItemId);
                script.size++;
            break;


            // -700 and -707 share the three-slot read-and-store layout of -602.
            case -700:
                script.size++;
                int flagIndex=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.getFlag(flagIndex);
                script.size++;
            break;

            case -701:
                script.size++;
                handler.setFlag(script.ids[script.values[script.size]]);
                script.size++;
            break;

            case -705:
                script.size++;
                handler.setLogText(script.names[script.values[script.size]]);
                script.size++;
            break;

            case -706:
                script.size++;
                handler.setBlendMode(script.ids[script.values[script.size]]);
                script.size++;
            break;

            case -707:
                script.size++;
                int tcwidthid=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.getCharWidth(tcwidthid);
                script.size++;
            break;

            case -802:
                script.size++;
                handler.setBlinking(script.ids[script.values[script.size]]);
                script.size++;
            break;

            case -803:
                script.size++;
                handler.setShaking(script.ids[script.values[script.size]]);
                script.size++;
            break;


            case -900:
                script.size++;
                handler.loadPicture(script.names[script.values[script.size]]);
                script.size++;
            break;

            case -901:
                handler.releasePicture();
                script.size++;
            break;

            // Three slots: the icon x and y registers.
            case -902:
                script.size++;
                int iconX=script.ids[script.values[script.size]];
                script.size++;
                int iconY=script.ids[script.values[script.size]];
                handler.showPicture(iconX,iconY);
                script.size++;
            break;

            case -903:
                script.size++;
                handler.loadAnimation(script.names[script.values[script.size]]);
                script.size++;
            break;

            case -904:
                handler.releaseAnimation();
                script.size++;
            break;

            // Five slots: four integer registers.
            case -905:
                script.size++;
                int animX=script.ids[script.values[script.size]];
                script.size++;
                int animY=script.ids[script.values[script.size]];
                script.size++;
                int animIndex=script.ids[script.values[script.size]];
                script.size++;
                int animFrame=script.ids[script.values[script.size]];
                handler.showAnimation(animX,animY,animIndex,animFrame);
                script.size++;
            break;

            // Four slots: two integer registers and a string index.
            case -906:
                script.size++;
                int captionX=script.ids[script.values[script.size]];
                script.size++;
                int captionY=script.ids[script.values[script.size]];
                script.size++;
                String captionText=script.names[script.values[script.size]];
                handler.showPictureCaption(captionX,captionY,captionText);
                script.size++;
            break;


            case -1001:
                script.size++;
                handler.setAntialias(script.ids[script.values[script.size]]);
                script.size++;
            break;

            // Two slots: only the destination register for the width, with no inputs.
            case -1002:
                script.size++;
                script.ids[script.values[script.size]]=handler.getWidth();
                script.size++;
            break;

            // End rewinds the counter to 0 and sets status to 1. Because run only executes while
            // status is 3, no further instruction runs until the status is set back to 3. It also
            // drops the interpreter's own program reference, though the ItemList passed in is kept
            // by the caller and has already been rewound.
            case -6://End
                script.size=0;
                status=1;
                program=null;
                handler.endScript();
            break;
        }
    }

}
