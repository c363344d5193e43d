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
            case -20://Message
                handler.showMessage(script.names[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -21://Play Sound
                handler.playSound(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -23://Set Font Size
                handler.setFontSize(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -24://Set Color
                // Unlike the other setters, this passes the operand's position in values, not the
                // stored value and not a register. At size 20 the handler receives 21.
                handler.setColor(script.size+1);
                script.size+=2;
            break;
            case -25:
                handler.setAlpha(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -26:
                handler.setLineWidth(script.ids[script.values[script.size+1]]);
                script.size+=2;
            break;
            case -27:
                handler.setTextAlign(script.ids[script.values[script.size+1]]);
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
                  handler.drawTextBox(boxMode,speakerId,speakerTileX,speakerTileY,boxText);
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
              handler.loadImage(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -108:
              handler.loadScript(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -200:
              handler.playMusic(script.names[script.values[script.size+1]]);
              script.size+=2;
            break;
            case -201:
            script.size++;
            int panX=script.ids[script.values[script.size]];
            script.size++;
            int panY=script.ids[script.values[script.size]];
            handler.drawLine(panX,panY);
            script.size++;
            break;
            case -202:
            script.size++;
            int markCol=script.ids[script.values[script.size]];
            script.size++;
            int markRow=script.ids[script.values[script.size]];
            handler.drawRect(markCol,markRow);
            script.size++;
            break;
            case -203:
            script.size++;
            int unmarkCol=script.ids[script.values[script.size]];
            script.size++;
            int unmarkRow=script.ids[script.values[script.size]];
            handler.fillRect(unmarkCol,unmarkRow);
            script.size++;
            break;
            case -204:
            script.size++;
            String tileScript=script.names[script.values[script.size]];
            script.size++;
            int scriptTileX=script.ids[script.values[script.size]];
            script.size++;
            int scriptTileY=script.ids[script.values[script.size]];
            handler.drawString(tileScript, scriptTileX, scriptTileY);
            script.size++;
            break;
            case -205:
            script.size++;
            int removedScriptX=script.ids[script.values[script.size]];
            script.size++;
            int removedScriptY=script.ids[script.values[script.size]];
            handler.drawPoint(removedScriptX,removedScriptY);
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
            handler.drawEllipse(addMode,addSpriteId,addX,addY);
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
            handler.fillEllipse(removeMode,removeSpriteId,removeX,removeY);
            script.size++;
            break;
            case -300:
                script.size++;
                int leaderWalkDirection=script.ids[script.values[script.size]];
                script.size++;
                int leaderWalkTiles=script.ids[script.values[script.size]];
                handler.translate(leaderWalkDirection,leaderWalkTiles);
                script.size++;
            break;
            case -301:
            script.size++;
            handler.setTextSize(script.ids[script.values[script.size]]);
            script.size++;
            break;
            case -302:
                script.size++;
                handler.setStrokeStyle(script.ids[script.values[script.size]]);
                script.size++;
            break;
            case -303:
                  script.size++;
                  int leaderX=script.ids[script.values[script.size]];
                  script.size++;
                  int leaderY=script.ids[script.values[script.size]];
                  handler.drawSprite(leaderX,leaderY);
                  script.size++;
            break;
            // After the increment, size already points at the operand slot, so the handler
            // receives that position rather than a register value or the raw slot contents.
            // Compare -24, which passes the same kind of position without first stepping.
            case -304:
              script.size++;
              handler.setBackgroundColor(script.size);
              script.size++;
            break;
            case -305:
              script.size++;
              int leaderMoveDirection=script.ids[script.values[script.size]];
              script.size++;
              int leaderMoveTiles=script.ids[script.values[script.size]];
              handler.drawImageAt(leaderMoveDirection,leaderMoveTiles);
              script.size++;
            break;
            case -306:
                script.size++;
                handler.stopSound(script.ids[script.values[script.size]]);
                script.size++;
            break;
            case -307:
              script.size++;
              handler.setOpacity(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -308:
              script.size++;
              handler.setRotation(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -309:
              script.size++;
              handler.setScale(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -310:
              script.size++;
              handler.setLayer(script.ids[script.values[script.size]]);
              script.size++;
            break;
            case -311:
              script.size++;
              int equipUnit=script.ids[script.values[script.size]];
              script.size++;
              int equipItemId=script.ids[script.values[script.size]];
              script.size++;
              int equipSlot=script.ids[script.values[script.size]];
              handler.drawTile(equipUnit,equipItemId,equipSlot);
              script.size++;
            break;
            case -312:
              script.size++;
              int unequipUnit=script.ids[script.values[script.size]];
              script.size++;
              int unequipSlot=script.ids[script.values[script.size]];
              handler.scrollTo(unequipUnit,unequipSlot);
              script.size++;
            break;
            case -313:
              script.size++;
              int titleUnit=script.ids[script.values[script.size]];
              script.size++;
              int titleIndex=script.ids[script.values[script.size]];
              handler.moveTo(titleUnit,titleIndex);
              script.size++;
            break;


            // Six slots: five integer registers passed in order to drawRegion.
            case -402://Draw Region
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
              handler.drawRegion(npcWalkId,npcWalkX,npcWalkY,npcWalkDirection,npcWalkTiles);
              script.size++;
            break;
            // -403, -404 and -406 are each five slots long: four integer registers.
            case -403://Draw Grid
              script.size++;
              int npcFaceId=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceX=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceY=script.ids[script.values[script.size]];
              script.size++;
              int npcFaceDirection=script.ids[script.values[script.size]];
              handler.drawGrid(npcFaceId,npcFaceX,npcFaceY,npcFaceDirection);
              script.size++;
            break;
            case -404://Draw Bitmap
              script.size++;
              int npcTimeoutId=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeoutX=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeoutY=script.ids[script.values[script.size]];
              script.size++;
              int npcTimeout=script.ids[script.values[script.size]];
              handler.drawBitmap(npcTimeoutId,npcTimeoutX,npcTimeoutY,npcTimeout);
              script.size++;
            break;
            // Six slots: five integer registers.
            case -405://Draw Scaled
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
              handler.drawScaled(npcMoveId, npcMoveX, npcMoveY,npcMoveDirection,npcMoveTiles);
              script.size++;
            break;
            case -406://Draw Arc
              script.size++;
              int npcSpeedId=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeedX=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeedY=script.ids[script.values[script.size]];
              script.size++;
              int npcSpeed=script.ids[script.values[script.size]];
              handler.drawArc(npcSpeedId,npcSpeedX,npcSpeedY,npcSpeed);
              script.size++;
            break;
            case -409:
              script.size++;
              handler.vibrate(script.ids[script.values[script.size]]);
              script.size++;
            break;



            // Five slots: three integer registers followed by a string index.
            case -410://Draw Label
              script.size++;
              int npcScriptId=script.ids[script.values[script.size]];
              script.size++;
              int npcScriptX=script.ids[script.values[script.size]];
              script.size++;
              int npcScriptY=script.ids[script.values[script.size]];
              script.size++;
              String npcScriptPath=script.names[script.values[script.size]];
              handler.drawLabel(npcScriptId,npcScriptX,npcScriptY,npcScriptPath);
              script.size++;
            break;

            // Unlike -502, this advances by only one slot even though it is a separate opcode. A
            // following operand slot, if any, is then decoded as the next opcode.
            case -500:
                script.size++;
                handler.beginFrame();
            break;

            // Three slots: the enemy level register and the enemy slot register.
            case -501:
                script.size++;
                int enemyLevel=script.ids[script.values[script.size]];
                script.size++;
                int enemySlot=script.ids[script.values[script.size]];
                handler.setCursor(enemyLevel,enemySlot);
                script.size++;
            break;

            case -502:
                handler.endFrame();
                script.size++;
            break;

            // Four slots: item id and amount registers, then the destination register that receives
            // getPixel's result.
            case -600:
                script.size++;
                int giveItemId=script.ids[script.values[script.size]];
                script.size++;
                int giveAmount=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.getPixel(giveItemId, giveAmount);
                script.size++;
            break;
            // Three slots: the item id register and the count register.
            case -601:
                script.size++;
                int takeItemId=script.ids[script.values[script.size]];
                script.size++;
                int takeCount=script.ids[script.values[script.size]];
                handler.setPixel(takeItemId, takeCount);
                script.size++;
            break;
            // Three slots: an input register and a destination register.
            case -602:
                script.size++;
                int countItemId=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.getImageWidth(countItemId);
                script.size++;
            break;


            // -700 and -707 share the three-slot read-and-store layout of -602.
            case -700:
                script.size++;
                int flagIndex=script.ids[script.values[script.size]];
                script.size++;
                script.ids[script.values[script.size]]=handler.getTextWidth(flagIndex);
                script.size++;
            break;

            case -701:
                script.size++;
                handler.selectFont(script.ids[script.values[script.size]]);
                script.size++;
            break;

            case -705:
                script.size++;
                handler.setFontName(script.names[script.values[script.size]]);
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
                handler.setFilter(script.ids[script.values[script.size]]);
                script.size++;
            break;

            case -803:
                script.size++;
                handler.setDithering(script.ids[script.values[script.size]]);
                script.size++;
            break;


            case -900:
                script.size++;
                handler.playEffect(script.names[script.values[script.size]]);
                script.size++;
            break;

            case -901:
                handler.clearScreen();
                script.size++;
            break;

            // Three slots: the icon x and y registers.
            case -902:
                script.size++;
                int iconX=script.ids[script.values[script.size]];
                script.size++;
                int iconY=script.ids[script.values[script.size]];
                handler.setViewport(iconX,iconY);
                script.size++;
            break;

            case -903:
                script.size++;
                handler.setTitle(script.names[script.values[script.size]]);
                script.size++;
            break;

            case -904:
                handler.pause();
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
                handler.fillPolygon(animX,animY,animIndex,animFrame);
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
                handler.drawCaption(captionX,captionY,captionText);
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
                handler.flush();
            break;
        }
    }

}
