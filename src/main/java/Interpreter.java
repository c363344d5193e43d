/**
 * Executes one instruction of an ItemList per call to run. The list's size field is used as the
 * program counter, values holds opcodes and operand slots, ids holds integer registers and names
 * holds strings.
 */
public class Interpreter {
    private int status;
    private Renderer handler;
    public ItemList program;
	
    public Interpreter (Renderer h) {
        handler=h;
    }
	
    public void setProgram (ItemList p) {
        program=p;
    }
	
    public void setStatus (int s)
    {
        status=s;
    }
	
    public int getStatus ()
    {
        return(status);
    }

    /**
     * Clears the old program before loading, so the previous list can be collected before the new
     * one is built. If loading fails, program may stay null.
     */
    public void loadProgram (String w) {
        program=null;
        System.gc();
        program=ResourceLoader.loadScript (w);
    }

    /**
     * Loads a script without installing it as the current program.
     */
    public ItemList compile (String w) {
        return(ResourceLoader.loadScript (w));
    }

    /**
     * Each call decodes exactly one instruction at config.values[config.size], performs it and
     * moves config.size to the next instruction. The caller must call run repeatedly to advance
     * the program. An unknown opcode matches no case, so size is left unchanged and every later
     * call sees the same opcode again.
     */
    public void run (ItemList config) {


        // only executes while the status is 3 (running)
        if(config==null || handler==null || status!=3) {
            return;
        }

        // Prints the opcode of every instruction executed to standard output.
        System.out.println(config.values[config.size]);
        switch(config.values[config.size])
        {
            // Absolute jump: the next slot holds the target index itself, not a register index, so
            // no lookup in ids is done.
            case -5://GoTo
                config.size=config.values[config.size+1];
                break;
            // Opcodes -4 and -2 are both one slot long and only advance the counter.
            case -4:
                config.size++;
                break;
            case -2://Nop
                config.size++;
                break;
            // If is five slots wide: opcode, register of a, comparison code, register of b, jump
            // target. For example, at size 10 with a equal to b under -10, size becomes 15.
            // Otherwise it becomes the raw target in slot 14.
            case -1://If
                int a=config.ids[config.values[config.size+1]];
                short bopcode=config.values[config.size+2];
                int b=config.ids[config.values[config.size+3]];
                short csize=config.values[config.size+4];
                // condition true: continue after the operands, else jump to csize
                switch(bopcode)
                {
                    // -10 is equal, -11 not equal, -12 greater than and -13 less than. All compare
                    // the register values, not the slot contents.
                    case -10:
                        if(a==b)
                        {
                            config.size+=5;
                        }else{
                            config.size=csize;
                        }
                    break;
                    case -11:
                        if(a!=b)
                        {
                            config.size+=5;
                        }else{
                            config.size=csize;
                        }
                    break;
                    case -12:
                        if(a>b)
                        {
                            config.size+=5;
                        }else{
                            config.size=csize;
                        }
                    break;
                    case -13:
                        if(a<b)
                        {
                            config.size+=5;
                        }else{
                            config.size=csize;
                        }
                    break;
                }
            break;

            // Two-slot instructions with a lookup: the operand slot is an index into names or ids,
            // never the value itself.
            case -20://Message
                handler.showMessage(config.names[config.values[config.size+1]]);
                config.size+=2;
            break;
            case -21://Play Sound
                handler.playSound(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;
            case -23://Set Font Size
                handler.setFontSize(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;
            case -24://Set Color
                // Unlike the other setters, this passes the operand's position in values, not the
                // stored value and not a register. At size 20 the handler receives 21.
                int color=config.size+1;
                handler.setColor(color);
                config.size+=2;
            break;
            case -25:
                handler.setAlpha(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;
            case -26:
                handler.setLineWidth(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;
            case -27:
                handler.setTextAlign(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;

            // Instructions that write a result follow this layout: opcode, input register indices,
            // then the destination register index as the last slot. The result is stored in ids at
            // that index.
            case -30:
                  config.size++;
                  int key=config.ids[config.values[config.size]];
                  config.size++;
                  config.ids[config.values[config.size]]=handler.getKeyState(key);
                  config.size++;
            break;
            case -31:
                handler.selectImage(config.ids[config.values[config.size+1]]);
                config.size+=2;
            break;
            // Six slots: four integer registers (id, text size, width, height) followed by one
            // string index.
            case -100:
                  config.size++;
                  int lcdid=config.ids[config.values[config.size]];
                  config.size++;
                  int textsize=config.ids[config.values[config.size]];
                  config.size++;
                  int lrwidth=config.ids[config.values[config.size]];
                  config.size++;
                  int lrheight=config.ids[config.values[config.size]];
                  config.size++;
                  String lttext=config.names[config.values[config.size]];
                  handler.drawTextBox(lcdid,textsize,lrwidth,lrheight,lttext);
                  config.size++;
            break;
            // Seven slots: one integer register, three string indices and a destination register
            // for the result of saveRecord.
            case -102:
                  config.size++;
                  int saveid=config.ids[config.values[config.size]];
                  config.size++;
                  String svhighscorefile=config.names[config.values[config.size]];
                  config.size++;
                  String svhsname=config.names[config.values[config.size]];
                  config.size++;
                  String svmessage=config.names[config.values[config.size]];
                  config.size++;
                  config.ids[config.values[config.size]]=handler.saveRecord(saveid,svhighscorefile,svhsname,svmessage);
                  config.size++;
            break;
            // The script name is handed to the handler. program here is not replaced, and the
            // counter simply moves past the operand.
            case -101:
              handler.loadImage(config.names[config.values[config.size+1]]);
              config.size+=2;
            break;
            case -108:
              handler.loadScript(config.names[config.values[config.size+1]]);
              config.size+=2;
            break;
            case -200:
              handler.playMusic(config.names[config.values[config.size+1]]);
              config.size+=2;
            break;
            case -201:
            config.size++;
            int dx=config.ids[config.values[config.size]];
            config.size++;
            int dy=config.ids[config.values[config.size]];
            handler.drawLine(dx,dy);
            config.size++;
            break;
            case -202:
            config.size++;
            int rx=config.ids[config.values[config.size]];
            config.size++;
            int ry=config.ids[config.values[config.size]];
            handler.drawRect(rx,ry);
            config.size++;
            break;
            case -203:
            config.size++;
            int frx=config.ids[config.values[config.size]];
            config.size++;
            int fry=config.ids[config.values[config.size]];
            handler.fillRect(frx,fry);
            config.size++;
            break;
            case -204:
            config.size++;
            String strtxt=config.names[config.values[config.size]];
            config.size++;
            int fx=config.ids[config.values[config.size]];
            config.size++;
            int fy=config.ids[config.values[config.size]];
            handler.drawString(strtxt, fx, fy);
            config.size++;
            break;
            case -205:
            config.size++;
            int spx=config.ids[config.values[config.size]];
            config.size++;
            int spy=config.ids[config.values[config.size]];
            handler.drawPoint(spx,spy);
            config.size++;
            break;
            case -206:
            config.size++;
            int edx=config.ids[config.values[config.size]];
            config.size++;
            int edy=config.ids[config.values[config.size]];
            config.size++;
            int edrx=config.ids[config.values[config.size]];
            config.size++;
            int edry=config.ids[config.values[config.size]];
            handler.drawEllipse(edx,edy,edrx,edry);
            config.size++;
            break;
            case -207:
            config.size++;
            int fedx=config.ids[config.values[config.size]];
            config.size++;
            int fedy=config.ids[config.values[config.size]];
            config.size++;
            int fedrx=config.ids[config.values[config.size]];
            config.size++;
            int fedry=config.ids[config.values[config.size]];
            handler.fillEllipse(fedx,fedy,fedrx,fedry);
            config.size++;
            break;
            case -300:
                config.size++;
                int tx=config.ids[config.values[config.size]];
                config.size++;
                int ty=config.ids[config.values[config.size]];
                handler.translate(tx,ty);
                config.size++;
            break;
            case -301:
            config.size++;
            handler.setTextSize(config.ids[config.values[config.size]]);
            config.size++;
            break;
            case -302:
                config.size++;
                int scid=config.ids[config.values[config.size]];
                handler.setStrokeStyle(scid);
                config.size++;
            break;
            case -303:
                  config.size++;
                  int svx=config.ids[config.values[config.size]];
                  config.size++;
                  int svy=config.ids[config.values[config.size]];
                  handler.drawSprite(svx,svy);
                  config.size++;
            break;
            // After the increment, size already points at the operand slot, so the handler
            // receives that position rather than a register value or the raw slot contents.
            // Compare -24, which passes the same kind of position without first stepping.
            case -304:
              config.size++;
              int flrcid=config.size;
              handler.setBackgroundColor(flrcid);
              config.size++;
            break;
            case -305:
              config.size++;
              int imsx=config.ids[config.values[config.size]];
              config.size++;
              int imsy=config.ids[config.values[config.size]];
              handler.drawImageAt(imsx,imsy);
              config.size++;
            break;
            case -306:
                config.size++;
                int scsoid=config.ids[config.values[config.size]];
                handler.stopSound(scsoid);
                config.size++;
            break;
            case -307:
              config.size++;
              int opc=config.ids[config.values[config.size]];
              handler.setOpacity(opc);
              config.size++;
            break;
            case -308:
              config.size++;
              int rotimg=config.ids[config.values[config.size]];
              handler.setRotation(rotimg);
              config.size++;
            break;
            case -309:
              config.size++;
              int zommimg=config.ids[config.values[config.size]];
              handler.setScale(zommimg);
              config.size++;
            break;
            case -310:
              config.size++;
              int suid=config.ids[config.values[config.size]];
              handler.setLayer(suid);
              config.size++;
            break;
            case -311:
              config.size++;
              int cmtox=config.ids[config.values[config.size]];
              config.size++;
              int cmtoy=config.ids[config.values[config.size]];
              config.size++;
              int sctlid=config.ids[config.values[config.size]];
              handler.drawTile(cmtox,cmtoy,sctlid);
              config.size++;
            break;
            case -312:
              config.size++;
              int excx=config.ids[config.values[config.size]];
              config.size++;
              int excy=config.ids[config.values[config.size]];
              handler.scrollTo(excx,excy);
              config.size++;
            break;
            case -313:
              config.size++;
              int cmtx=config.ids[config.values[config.size]];
              config.size++;
              int cmty=config.ids[config.values[config.size]];
              handler.moveTo(cmtx,cmty);
              config.size++;
            break;


            // Six slots: five integer registers passed in order to drawRegion.
            case -402://Draw Region
              config.size++;
              int dkid=config.ids[config.values[config.size]];
              config.size++;
              int drgwih=config.ids[config.values[config.size]];
              config.size++;
              int drgcx=config.ids[config.values[config.size]];
              config.size++;
              int dgry=config.ids[config.values[config.size]];
              config.size++;
              int drgry=config.ids[config.values[config.size]];
              handler.drawRegion(dkid,drgwih,drgcx,dgry,drgry);
              config.size++;
            break;
            // -403, -404 and -406 are each five slots long: four integer registers.
            case -403://Draw Grid
              config.size++;
              int dkxid=config.ids[config.values[config.size]];
              config.size++;
              int drgwxih=config.ids[config.values[config.size]];
              config.size++;
              int drgcxx=config.ids[config.values[config.size]];
              config.size++;
              int dgrxy=config.ids[config.values[config.size]];
              handler.drawGrid(dkxid,drgwxih,drgcxx,dgrxy);
              config.size++;
            break;
            case -404://Draw Bitmap
              config.size++;
              int bdkxid=config.ids[config.values[config.size]];
              config.size++;
              int bdrgwxih=config.ids[config.values[config.size]];
              config.size++;
              int bdrgcxx=config.ids[config.values[config.size]];
              config.size++;
              int bdgrxy=config.ids[config.values[config.size]];
              handler.drawBitmap(bdkxid,bdrgwxih,bdrgcxx,bdgrxy);
              config.size++;
            break;
            // Six slots: five integer registers.
            case -405://Draw Scaled
              config.size++;
              int sdksid=config.ids[config.values[config.size]];
              config.size++;
              int sdrwsih=config.ids[config.values[config.size]];
              config.size++;
              int sdrcss=config.ids[config.values[config.size]];
              config.size++;
              int sdrwss=config.ids[config.values[config.size]];
              config.size++;
              int sdsrxys=config.ids[config.values[config.size]];
              handler.drawScaled(sdksid, sdrwsih, sdrcss,sdrwss,sdsrxys);
              config.size++;
            break;
            case -406://Draw Arc
              config.size++;
              int dax=config.ids[config.values[config.size]];
              config.size++;
              int day=config.ids[config.values[config.size]];
              config.size++;
              int darcsx=config.ids[config.values[config.size]];
              config.size++;
              int darc=config.ids[config.values[config.size]];
              handler.drawArc(dax,day,darcsx,darc);
              config.size++;
            break;
            case -409:
              config.size++;
              int drawmode=config.ids[config.values[config.size]];
              handler.vibrate(drawmode);
              config.size++;
            break;



            // Five slots: three integer registers followed by a string index.
            case -410://Draw Label
              config.size++;
              int dLabelkxid=config.ids[config.values[config.size]];
              config.size++;
              int dLabelx=config.ids[config.values[config.size]];
              config.size++;
              int dLabely=config.ids[config.values[config.size]];
              config.size++;
              String dLabelstring=config.names[config.values[config.size]];
              handler.drawLabel(dLabelkxid,dLabelx,dLabely,dLabelstring);
              config.size++;
            break;

            // Unlike -502, this advances by only one slot even though it is a separate opcode. A
            // following operand slot, if any, is then decoded as the next opcode.
            case -500:
                config.size++;
                handler.beginFrame();
            break;

            // Four slots: x register, y register, then one further slot that is skipped without
            // being read.
            case -501:
                config.size++;
                int cx=config.ids[config.values[config.size]];
                config.size++;
                int cy=config.ids[config.values[config.size]];
                handler.setCursor(cx,cy);
                config.size++;
            break;

            case -502:
                handler.endFrame();
                config.size++;
            break;

            // Four slots: x and y registers, then the destination register that receives
            // getPixel's result.
            case -600:
                config.size++;
                int gpxx=config.ids[config.values[config.size]];
                config.size++;
                int gpyy=config.ids[config.values[config.size]];
                config.size++;
                config.ids[config.values[config.size]]=handler.getPixel(gpxx, gpyy);
                config.size++;
            break;
            // Four slots: x and y registers, then one further slot that is skipped without being
            // read.
            case -601:
                config.size++;
                int spxx=config.ids[config.values[config.size]];
                config.size++;
                int spyy=config.ids[config.values[config.size]];
                handler.setPixel(spxx, spyy);
                config.size++;
            break;
            // Three slots: an input register and a destination register.
            case -602:
                config.size++;
                int valueid=config.ids[config.values[config.size]];
                config.size++;
                config.ids[config.values[config.size]]=handler.getImageWidth(valueid);
                config.size++;
            break;


            // -700 and -707 share the three-slot read-and-store layout of -602.
            case -700:
                config.size++;
                int texcmid=config.ids[config.values[config.size]];
                config.size++;
                config.ids[config.values[config.size]]=handler.getTextWidth(texcmid);
                config.size++;
            break;

            case -701:
                config.size++;
                int fontcmid=config.ids[config.values[config.size]];
                handler.selectFont(fontcmid);
                config.size++;
            break;

            case -705:
                config.size++;
                String fonttextnm=config.names[config.values[config.size]];
                handler.setFontName(fonttextnm);
                config.size++;
            break;

            case -706:
                config.size++;
                int blendings=config.ids[config.values[config.size]];
                handler.setBlendMode(blendings);
                config.size++;
            break;

            case -707:
                config.size++;
                int tcwidthid=config.ids[config.values[config.size]];
                config.size++;
                config.ids[config.values[config.size]]=handler.getCharWidth(tcwidthid);
                config.size++;
            break;

            case -802:
                config.size++;
                int filterparm=config.ids[config.values[config.size]];
                handler.setFilter(filterparm);
                config.size++;
            break;

            case -803:
                config.size++;
                int ditherparm=config.ids[config.values[config.size]];
                handler.setDithering(ditherparm);
                config.size++;
            break;


            case -900:
                config.size++;
                String effectaudiofile=config.names[config.values[config.size]];
                handler.playEffect(effectaudiofile);
                config.size++;
            break;

            case -901:
                handler.clearScreen();
                config.size++;
            break;

            // Four slots: two integer registers, then one further slot that is skipped without
            // being read.
            case -902:
                config.size++;
                int viewx=config.ids[config.values[config.size]];
                config.size++;
                int viewheight=config.ids[config.values[config.size]];
                handler.setViewport(viewx,viewheight);
                config.size++;
            break;

            case -903:
                config.size++;
                String titlestring=config.names[config.values[config.size]];
                handler.setTitle(titlestring);
                config.size++;
            break;

            case -904:
                handler.pause();
                config.size++;
            break;

            // Six slots: four integer registers, then one further slot that is skipped without
            // being read.
            case -905:
                config.size++;
                int px=config.ids[config.values[config.size]];
                config.size++;
                int py=config.ids[config.values[config.size]];
                config.size++;
                int rxpoly=config.ids[config.values[config.size]];
                config.size++;
                int rypoly=config.ids[config.values[config.size]];
                handler.fillPolygon(px,py,rxpoly,rypoly);
                config.size++;
            break;

            // Five slots: two integer registers, a string index, then one further slot that is
            // skipped without being read.
            case -906:
                config.size++;
                int cpx=config.ids[config.values[config.size]];
                config.size++;
                int cpy=config.ids[config.values[config.size]];
                config.size++;
                String ctext=config.names[config.values[config.size]];
                handler.drawCaption(cpx,cpy,ctext);
                config.size++;
            break;


            case -1001:
                config.size++;
                int baid=config.ids[config.values[config.size]];
                handler.setAntialias(baid);
                config.size++;
            break;

            // Two slots: only the destination register for the width, with no inputs.
            case -1002:
                config.size++;
                config.ids[config.values[config.size]]=handler.getWidth();
                config.size++;
            break;

            // End rewinds the counter to 0 and sets status to 1. Because run only executes while
            // status is 3, no further instruction runs until the status is set back to 3. It also
            // drops the interpreter's own program reference, though the ItemList passed in is kept
            // by the caller and has already been rewound.
            case -6://End
                config.size=0;
                status=1;
                program=null;
                handler.flush();
            break;
        }
    }

}
